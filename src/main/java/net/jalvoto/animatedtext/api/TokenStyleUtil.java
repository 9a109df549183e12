package net.jalvoto.animatedtext.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Reads tags and legacy colour codes into styled spans, and holds the per-glyph effect maths the
 * drawer applies to them. Every effect is a pure function of its arguments.
 */
public final class TokenStyleUtil {
    private TokenStyleUtil() {}

    /** Text under one colour and set of effects; each value is null while its effect is off. */
    public record Span(String text, Integer baseRgb, int[] gradient, Boolean rainbow, Float rainbowSpeed,
                       Float pulseSpeed, Boolean wiggle, Float wiggleAmp, Float bounceAmp, Float bounceSpeed,
                       Float waveAmp, Float waveSpeed, Float shakeAmp, Float glitchIntensity,
                       Float typeCps, Float typeDelay, Boolean typeOnce,
                       Float scrRate, Float scrOn, Float scrOff, String scrSet, Float randomcaseRate) {}

    /**
     * at is the position in the tag-free text where the tag takes effect; args are the
     * colon-separated parts after the name, trimmed.
     */
    private record Tag(int at, String name, boolean close, List<String> args) {}

    /** Minecraft's sixteen colours, in the order of their codes 0-9 and a-f. */
    private static final List<String> COLOR_NAMES = List.of("black", "dark_blue", "dark_green", "dark_aqua",
            "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red",
            "light_purple", "yellow", "white");
    private static final int[] COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
            0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /**
     * Tags are found and removed exactly as AnimatedTextMeasure.stripForWidth removes them, and
     * legacy codes then read from what is left, so the glyphs drawn are the glyphs measured.
     */
    public static List<Span> parseSpans(String raw) {
        StringBuilder plain = new StringBuilder();
        List<Tag> tags = new ArrayList<>();
        int from = 0;
        for (int lt; (lt = raw.indexOf('<', from)) >= 0; ) {
            int gt = raw.indexOf('>', lt + 1);
            // An unclosed '<' ends the scan; the rest is text.
            if (gt < 0) break;
            plain.append(raw, from, lt);
            String inside = raw.substring(lt + 1, gt).trim();
            boolean close = inside.startsWith("/");
            // The -1 limit keeps empty parts, so "<scramble::::digits>" gives three empty
            // arguments, which num reads as missing, and the set as the fourth.
            String[] parts = (close ? inside.substring(1).trim() : inside).split(":", -1);
            // Unknown names, and "<>", are put back as written, brackets included.
            if (!inside.isEmpty() && AnimatedTextMeasure.isKnownName(parts[0].trim())) {
                List<String> args = new ArrayList<>();
                for (int k = 1; k < parts.length; k++) args.add(parts[k].trim());
                // The name is lowercased, so state keys match however the tag was cased.
                tags.add(new Tag(plain.length(), parts[0].trim().toLowerCase(Locale.ROOT), close, args));
            } else {
                plain.append(raw, lt, gt + 1);
            }
            // Scanning resumes after this '>', so in "< d <wave>f" the first '<' pairs with the
            // first '>': " d <wave" is one unknown tag and stays as text.
            from = gt + 1;
        }
        plain.append(raw, from, raw.length());

        // What is in force: "color" to an rgb Integer, every other effect to its arguments. Each
        // opening tag saves the value it replaces, for its closing tag to put back.
        Map<String, Object> state = new HashMap<>();
        Map<String, List<Object>> saved = new HashMap<>();
        List<Span> spans = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Map<String, Object> runState = null;
        int next = 0;
        for (int k = 0; k < plain.length(); k++) {
            // Tags apply before the glyph at their position. Tags after the last glyph are never
            // applied, which changes nothing drawn.
            for (; next < tags.size() && tags.get(next).at() <= k; next++) {
                Tag tag = tags.get(next);
                // There is one stack per name, so nesting the same effect restores the outer
                // value, and different effects close independently.
                List<Object> stack = saved.computeIfAbsent(tag.name(), n -> new ArrayList<>());
                if (tag.close()) {
                    // A closing tag with nothing open is only removed.
                    if (stack.isEmpty()) continue;
                    Object previous = stack.remove(stack.size() - 1);
                    if (previous == null) state.remove(tag.name());
                    else state.put(tag.name(), previous);
                    continue;
                }
                // This pushes even when the colour is unreadable, so the closing tag pops this
                // entry and not an outer colour's.
                stack.add(state.get(tag.name()));
                // A colour tag without a readable colour changes nothing.
                Object value = tag.name().equals("color") ? color(arg(tag.args(), 0)) : tag.args();
                // Other effects store their argument list, empty or not, and that alone switches
                // them on.
                if (value != null) state.put(tag.name(), value);
            }

            char ch = plain.charAt(k);
            // Codes are read after tags are removed, so "&<wave>e" becomes the code &e. A '&' as
            // the last glyph stays text.
            if (ch == '&' && k + 1 < plain.length()) {
                char c = Character.toLowerCase(plain.charAt(k + 1));
                // Case-insensitive; the hex digit 0-f indexes COLORS.
                if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
                    state.put("color", COLORS[Character.digit(c, 16)]);
                    k++;
                    continue;
                }
                if (c == 'r') {
                    // Back to the caller's colour.
                    state.remove("color");
                    k++;
                    continue;
                }
            }
            // Any other '&' falls through as a glyph. A state change starts a new span, and the
            // first glyph always does because runState starts null. Maps compare Integer values
            // and list contents.
            if (!state.equals(runState)) {
                if (run.length() > 0) spans.add(span(run.toString(), runState));
                run.setLength(0);
                // This is a copy, because state keeps changing after this span.
                runState = new HashMap<>(state);
            }
            run.append(ch);
        }
        // Empty input, or input made only of tags and codes, gives an empty list.
        if (run.length() > 0) spans.add(span(run.toString(), runState));
        return spans;
    }

    @SuppressWarnings("unchecked")
    private static Span span(String text, Map<String, Object> state) {
        List<String> gradient = (List<String>) state.get("gradient"), rainbow = (List<String>) state.get("rainbow"),
                pulse = (List<String>) state.get("pulse"), wiggle = (List<String>) state.get("wiggle"),
                bounce = (List<String>) state.get("bounce"), wave = (List<String>) state.get("wave"),
                shake = (List<String>) state.get("shake"), glitch = (List<String>) state.get("glitch"),
                typewriter = (List<String>) state.get("typewriter"), scramble = (List<String>) state.get("scramble"),
                randomcase = (List<String>) state.get("randomcase");

        // Unreadable stops are dropped, and fewer than two readable ones turn the gradient off, as
        // with "red:nope".
        int[] stops = gradient == null ? null
                : gradient.stream().map(TokenStyleUtil::color).filter(Objects::nonNull).mapToInt(Integer::intValue).toArray();
        if (stops != null && stops.length < 2) stops = null;
        // While typewriter is on, typeOnce is true only for "once" or "true" in any case, and
        // false otherwise.
        String once = arg(typewriter, 2);
        // The set is lowercased, then kept only if it is alpha, digits or ascii.
        String set = arg(scramble, 3) == null ? null : arg(scramble, 3).toLowerCase(Locale.ROOT);

        return new Span(text, (Integer) state.get("color"), stops,
                rainbow == null ? null : Boolean.TRUE, num(rainbow, 0, null),
                num(pulse, 0, 1f),
                wiggle == null ? null : Boolean.TRUE, num(wiggle, 0, 1f),
                num(bounce, 0, 2f), num(bounce, 1, 1f),
                num(wave, 0, 1f), num(wave, 1, 1f),
                num(shake, 0, 1f),
                num(glitch, 0, 0.3f),
                num(typewriter, 0, 20f), num(typewriter, 1, null),
                typewriter == null ? null : "once".equalsIgnoreCase(once) || "true".equalsIgnoreCase(once),
                num(scramble, 0, 12f), num(scramble, 1, null), num(scramble, 2, null),
                Arrays.asList("alpha", "digits", "ascii").contains(set) ? set : null,
                num(randomcase, 0, 4f));
    }

    private static String arg(List<String> args, int n) {
        return args == null || n >= args.size() ? null : args.get(n);
    }

    /** Null while the effect is off; the fallback where the argument is missing or unreadable. */
    private static Float num(List<String> args, int n, Float fallback) {
        if (args == null) return null;
        try {
            // An empty argument, as from "::", throws in Float.valueOf and so gets the fallback.
            return arg(args, n) == null ? fallback : Float.valueOf(arg(args, n));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** "#RRGGBB", "RRGGBB" or one of the sixteen colour names; null when unreadable. */
    private static Integer color(String c) {
        if (c == null) return null;
        String v = c.trim().toLowerCase(Locale.ROOT);
        // Hex needs exactly six digits, with or without '#'; "#fff" gives null.
        if (COLOR_NAMES.contains(v)) return COLORS[COLOR_NAMES.indexOf(v)];
        if (v.startsWith("#")) v = v.substring(1);
        return v.matches("[0-9a-f]{6}") ? Integer.parseInt(v, 16) : null;
    }

    /* ================== effects ================== */

    /** Within ±amp: about 1.3 swings a second, each glyph a little behind its left neighbour. */
    public static float wiggleYOffsetPx(long nowMs, int index, float amp) {
        // 8 rad/s is about 1.27 Hz.
        return (float) (amp * Math.sin(nowMs / 1000.0 * 8.0 + index * 0.9));
    }

    /** Between -amp and 0, so glyphs hop up: |sin| peaks once a half turn, speed times a second. */
    public static float bounceYOffsetPx(long nowMs, int index, float amp, float speed) {
        // |sin(πx)| repeats each unit of x, so speed is hops a second, and neighbours are a tenth
        // of a hop apart.
        return (float) (-amp * Math.abs(Math.sin(Math.PI * (nowMs / 1000.0 * speed + index * 0.1))));
    }

    /** Within ±amp, speed cycles a second. */
    public static float waveXOffsetPx(long nowMs, int index, float amp, float speed) {
        return (float) (amp * Math.sin(2 * Math.PI * nowMs / 1000.0 * speed + index * 0.6));
    }

    /** Within ±amp, a new jitter for each glyph twenty times a second. */
    public static float shakeXOffsetPx(long nowMs, int index, float amp) {
        // 2n-1 maps noise in [0,1) onto [-1,1). floorDiv keeps 50 ms steps even for negative
        // times.
        return amp * (2f * noise(index, Math.floorDiv(nowMs, 50L), 1) - 1f);
    }

    /** True for about intensity of the glyphs at a time, each for a tenth of a second. */
    public static boolean glitchActive(long nowMs, int index, float intensity) {
        // Noise lies in [0,1), so intensity 0 is never on and intensity 1 or more is always on.
        return noise(index, Math.floorDiv(nowMs, 100L), 2) < intensity;
    }

    /** Within ±2 px, scaled by intensity. */
    public static float glitchJitterX(long nowMs, int index, float intensity) {
        // Salts 3 and 4 keep the x and y jitter apart from shake and from each other. Intensity
        // 0.5 gives ±1 px.
        return 2f * intensity * (2f * noise(index, Math.floorDiv(nowMs, 50L), 3) - 1f);
    }

    public static float glitchJitterY(long nowMs, int index, float intensity) {
        return 2f * intensity * (2f * noise(index, Math.floorDiv(nowMs, 50L), 4) - 1f);
    }

    /** Pulls a glitching glyph's colour toward cyan or magenta; any other is returned as it came. */
    public static int glitchTintRgb(long nowMs, int index, int color, float intensity) {
        if (!glitchActive(nowMs, index, intensity)) return color;
        // This uses the same 100 ms step as glitchActive, so a glyph keeps one tint for its whole
        // flash.
        int tint = noise(index, Math.floorDiv(nowMs, 100L), 5) < 0.5f ? 0x00FFFF : 0xFF00FF;
        // lerpRgb drops alpha, so it is put back from the input; 0.6 moves each channel 60% of the
        // way to the tint.
        return (color & 0xFF000000) | lerpRgb(color, tint, 0.6f);
    }

    /** Index 0 takes the first stop, index count-1 the last, linear in between. */
    public static int gradientRgb(int index, int count, int[] stops) {
        // stops needs at least one entry; parseSpans gives either null or two or more.
        if (count <= 1) return stops[0] & 0xFFFFFF;
        float pos = (float) index / (count - 1) * (stops.length - 1);
        // The clamp keeps the last index in the last segment. With 5 glyphs and 3 stops, index 4
        // gives pos 2, seg 1, t 1: the last stop.
        int seg = Math.min((int) pos, stops.length - 2);
        return lerpRgb(stops[seg], stops[seg + 1], pos - seg);
    }

    /** A full, bright hue that turns speed times a second and steps a little per glyph. */
    public static int rainbowRgb(long nowMs, int index, float speed) {
        double turns = nowMs / 1000.0 * speed + index * 0.06;
        int rgb = 0;
        for (int n : new int[] {5, 3, 1}) {
            // This converts hue to RGB at full saturation and value, with n 5, 3, 1 for red,
            // green, blue. The double modulo keeps k in [0,6) for negative turns. At turns 0, red
            // k=5 gives 255, green k=3 and blue k=1 give 0: 0xFF0000.
            double k = ((n + turns * 6) % 6 + 6) % 6;
            rgb = rgb << 8 | (int) Math.round(255 * (1 - Math.max(0, Math.min(1, Math.min(k, 4 - k)))));
        }
        return rgb;
    }

    /** The same hue, its brightness swinging between half and full speed times a second; alpha kept. */
    public static int pulseRgb(long nowMs, int color, float speed) {
        // level runs from 0.5 to 1, so a 0xFF channel swings between 128 and 255.
        float level = (float) (0.75 + 0.25 * Math.sin(2 * Math.PI * nowMs / 1000.0 * speed));
        return (color & 0xFF000000) | lerpRgb(0, color, level);
    }

    private static int lerpRgb(int a, int b, float t) {
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ca = (a >> shift) & 0xFF, cb = (b >> shift) & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    /** In [0, 1), fixed by glyph, time step and salt. */
    private static float noise(int index, long step, int salt) {
        int h = index * 0x9E3779B1 ^ (int) step * 0x85EBCA77 ^ (int) (step >>> 32) ^ salt * 0xC2B2AE3D;
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        h *= 0x846ca68b;
        h ^= h >>> 16;
        // The top 24 bits over 2^24 are exact in a float, so the result is never 1.
        return (h >>> 8) / (float) (1 << 24);
    }
}
