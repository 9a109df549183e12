package net.jalvoto.animatedtext.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;

@Environment(EnvType.CLIENT)
public final class AnimatedTextMeasure {
    private AnimatedTextMeasure() {}

    /**
     * Tag names are matched case-insensitively; this list must stay in step with the one in
     * AnimatedTextTokens.
     */
    static boolean isKnownName(String n) {
        String k = n.toLowerCase();
        return k.equals("rainbow") || k.equals("wiggle") || k.equals("gradient")
            || k.equals("pulse") || k.equals("shake") || k.equals("color")
            || k.equals("bounce") || k.equals("wave") || k.equals("glitch")
            || k.equals("typewriter") || k.equals("scramble") || k.equals("randomcase");
    }

    /** Strip token wrappers and legacy codes to the visual string width baseline. */
    public static String stripForWidth(String s) {
        if (s == null || s.isEmpty()) return "";
        // Remove angle tokens only if they look like our bracket tokens.
        String out = stripBracketTokens(s, '<', '>');

        // Legacy colour/format codes like &a, &c, etc.
        StringBuilder sb = new StringBuilder(out.length());
        for (int k = 0; k < out.length(); k++) {
            char ch = out.charAt(k);

            // Skip '&' legacy code if next char is a valid code.
            if (ch == '&' && k + 1 < out.length()) {
                char c = Character.toLowerCase(out.charAt(k + 1));
                // Only 0-9, a-f and r count as codes, so "&x" or a trailing "&" stays in the
                // measured text.
                boolean legacy = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == 'r';
                if (legacy) {
                    // Skips the code character as well, so "&aHi" measures as "Hi".
                    k++;
                    continue;
                }
            }

            sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Returns 0 for null or empty input without touching the renderer.
     */
    public static int measureForWidth(class_327 tr, String raw) {
        if (raw == null || raw.isEmpty()) return 0;

        // Choose a stable strip baseline.
        String plain = stripForWidth(raw);

        // If the line contains random/shuffling effects, measure using widest-glyph assumption.
        // This prevents layout jitter when characters/case change at runtime.
        String low = raw.toLowerCase();
        // Checked on the raw string, since the tags are already stripped from the plain one.
        boolean widthChanges = low.contains("<scramble") || low.contains("<randomcase");

        if (!widthChanges) {
            return tr.method_1727(plain);
        }

        // Every printable ASCII glyph is counted as wide as "W", so "abc" measures three W widths.
        int wWidestAscii = tr.method_1727("W");
        int total = 0;

        // Iterate by codepoint to avoid weirdness with surrogates.
        for (int cp : plain.codePoints().toArray()) {
            // Use widest assumption for printable ASCII.
            if (cp >= 33 && cp <= 126) {
                total += wWidestAscii;
            } else {
                // For non-ASCII, fall back to real width of that codepoint.
                total += tr.method_1727(new String(Character.toChars(cp)));
            }
        }
        return total;
    }

    /**
     * Removes only tags whose name is known; unknown ones like "<b>" stay and are measured as
     * text.
     */
    private static String stripBracketTokens(String s, char open, char close) {
        int i = 0;
        while ((i = s.indexOf(open, i)) >= 0) {
            int j = s.indexOf(close, i + 1);
            // An unclosed '<' ends the scan and leaves the rest of the string untouched.
            if (j < 0) break;

            String inside = s.substring(i + 1, j).trim();
            // "<>" is kept as literal text.
            if (inside.isEmpty()) {
                i = j + 1;
                continue;
            }

            boolean isClose = inside.startsWith("/");
            String namePayload = isClose ? inside.substring(1).trim() : inside;

            int colon = namePayload.indexOf(':');
            String name = (colon >= 0 ? namePayload.substring(0, colon) : namePayload).trim();

            if (isKnownName(name)) {
                // Index is not advanced after a removal because the next character has shifted
                // into position i.
                s = s.substring(0, i) + s.substring(j + 1);
                continue;
            }

            i = j + 1;
        }
        return s;
    }
}
