/*
 * Decides whether a raw string contains any recognised animation tag, so callers can leave plain
 * text to vanilla handling.
 */
package net.jalvoto.animatedtext.api;

public final class AnimatedTextTokens {
    private AnimatedTextTokens() {}

    public static boolean shouldAnimate(String raw) {
        if (raw == null || raw.isEmpty()) return false;

        // If we have any known tag, treat it as animated-capable.
        // We accept both:
        // - <name> or <name:args>
        // - </name> to close a tag
        for (int i = 0; (i = raw.indexOf('<', i)) >= 0; ) {
            // A '<' with no later '>' ends the scan, because no complete tag can follow; e.g.
            // "a<rainbow" returns false.
            int j = raw.indexOf('>', i + 1);
            if (j < 0) break;

            String inside = raw.substring(i + 1, j).trim();
            boolean isClose = inside.startsWith("/");
            String namePayload = isClose ? inside.substring(1).trim() : inside;

            int colon = namePayload.indexOf(':');
            // Only the text before ':' names the tag, so "<gradient:red>" and "</gradient>" both
            // yield "gradient".
            String name = (colon >= 0 ? namePayload.substring(0, colon) : namePayload).trim().toLowerCase();

            if (isKnownName(name)) return true;

            // Resume after this '>' so unknown tags such as "<b>" are passed over and later tags
            // are still found.
            i = j + 1;
        }

        return false;
    }

    private static boolean isKnownName(String n) {
        String k = n.toLowerCase();
        return k.equals("rainbow") || k.equals("wiggle") || k.equals("gradient")
            || k.equals("pulse") || k.equals("shake") || k.equals("color")
            || k.equals("bounce") || k.equals("wave") || k.equals("glitch")
            || k.equals("typewriter") || k.equals("scramble") || k.equals("randomcase");
    }
}
