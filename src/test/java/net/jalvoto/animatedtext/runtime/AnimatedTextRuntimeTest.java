/*
 * Each start-time map keeps a key's first time and ignores later ones.
 */
package net.jalvoto.animatedtext.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AnimatedTextRuntimeTest {
    @Test
    void theFirstCallerFixesAKeysStartTime() {
        assertEquals(1000L, AnimatedTextRuntime.getOrInitTypeStart("key", 1000L));
        assertEquals(1000L, AnimatedTextRuntime.getOrInitTypeStart("key", 5000L));
        // The scramble map is separate: the key is already set for typewriter, yet scramble gives
        // its own 7.
        assertEquals(7L, AnimatedTextRuntime.getOrInitScrambleStart("key", 7L));
        assertEquals(7L, AnimatedTextRuntime.getOrInitScrambleStart("key", 9L));
    }
}
