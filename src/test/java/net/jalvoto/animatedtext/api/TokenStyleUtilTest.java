/*
 * Tests TokenStyleUtil's parsing and its effect maths. The helper each renders every span as
 * text=field, so one list checks both where spans split and what each span carries; a null field
 * shows as the word null. The effect tests sweep times and glyph indices and check bounds, not
 * exact values.
 */
package net.jalvoto.animatedtext.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jalvoto.animatedtext.api.TokenStyleUtil.Span;

import org.junit.jupiter.api.Test;

class TokenStyleUtilTest {
    private static <T> List<String> each(String raw, Function<Span, T> value) {
        return TokenStyleUtil.parseSpans(raw).stream().map(s -> s.text() + "=" + value.apply(s)).collect(Collectors.toList());
    }

    private static Span only(String raw) {
        return TokenStyleUtil.parseSpans(raw).get(0);
    }

    @Test
    void knownTagsLeaveTheTextAndOthersStay() {
        // Each '<' pairs with the next '>', so "< d <wave>" is one unknown tag that is kept whole,
        // and the final "<g" ends the scan. Removing "<wave>" joins "&e", which then reads as a
        // colour code, so the e vanishes too.
        String raw = "<b>x</b><>a<RAINBOW>b</ rainbow></wave>c&<wave>e< d <wave>f<g";
        String text = TokenStyleUtil.parseSpans(raw).stream().map(Span::text).collect(Collectors.joining());
        assertEquals("<b>x</b><>abc< d <wave>f<g", text);
        assertEquals(AnimatedTextMeasure.stripForWidth(raw), text);
    }

    @Test
    void legacyCodesSetAndClearTheBaseColour() {
        // &a is 0x55FF55, and an upper-case &F still reads as white. &r clears the colour to null.
        // &x and a final '&' are not codes, so they stay as text.
        assertEquals(List.of("A=5635925", "b=16777215", "c&xd&=null"), each("&aA&Fb&rc&xd&", Span::baseRgb));
    }

    @Test
    void closingTagsRestoreWhatWasInForce() {
        // Each opening tag saves what it replaced: the inner close restores 3 and the outer close
        // restores null.
        assertEquals(List.of("a=3.0", "b=5.0", "c=3.0", "d=null"), each("<wave:3>a<wave:5>b</wave>c</wave>d", Span::waveAmp));
        // </color> restores the null saved before red, which drops the &9 too. An unreadable
        // colour changes nothing, so g and h share a state and merge into one span.
        assertEquals(List.of("e=16733525", "f=5592575", "gh=null"),
                each("<color:red>e&9f</color>g<color:nope>h</color>", Span::baseRgb));
        // Different effects combine, and a stray closing tag changes nothing.
        assertEquals(List.of("x=true 1.0", "y=true null"),
                each("<rainbow><wave>x</wave></pulse>y", s -> s.rainbow() + " " + s.waveAmp()));
    }

    @Test
    void argumentsTakeTheirDefaultsWhenMissingOrUnreadable() {
        // zz fails to parse, so speed falls back to 1 while the 4 is kept.
        Span bounce = only("<bounce:4:zz>x");
        assertEquals(4f, bounce.bounceAmp());
        assertEquals(1f, bounce.bounceSpeed());

        // With no third argument typeOnce is false, not null, because the effect is on.
        Span typed = only("<typewriter>x");
        assertEquals(20f, typed.typeCps());
        assertNull(typed.typeDelay());
        assertFalse(typed.typeOnce());
        Span typedOnce = only("<typewriter:5:0.5:once>x");
        assertEquals(0.5f, typedOnce.typeDelay());
        assertTrue(typedOnce.typeOnce());

        // split keeps empty fields, so the first three args are empty strings that fail to parse
        // and take their defaults. The set is lower-cased, and a set outside alpha, digits and
        // ascii is dropped.
        Span scramble = only("<scramble::::DIGITS>x");
        assertEquals(12f, scramble.scrRate());
        assertNull(scramble.scrOn());
        assertEquals("digits", scramble.scrSet());
        assertNull(only("<scramble:1:1:1:runes>x").scrSet());

        assertEquals(0.3f, only("<glitch>x").glitchIntensity());
        assertNull(only("<rainbow>x").rainbowSpeed());
        // Only red parses, and fewer than two stops gives no gradient.
        assertNull(only("<gradient:red:nope>x").gradient());
        assertArrayEquals(new int[] {0x000000, 0xFFFFFF, 0x5555FF}, only("<gradient:#000000:ffffff:blue>x").gradient());
        assertNull(only("x").pulseSpeed());
    }

    @Test
    void gradientRunsFromTheFirstStopToTheLast() {
        // Five glyphs over three stops: index 2 gives pos 2/4*2 = 1.0, which is exactly stop 1.
        // Index 4 gives pos 2.0; the segment is clamped to 1 with t = 1, so it takes the last
        // stop.
        int[] stops = {0xFF0000, 0x00FF00, 0x0000FF};
        assertEquals(0xFF0000, TokenStyleUtil.gradientRgb(0, 5, stops));
        assertEquals(0x00FF00, TokenStyleUtil.gradientRgb(2, 5, stops));
        assertEquals(0x0000FF, TokenStyleUtil.gradientRgb(4, 5, stops));
        assertEquals(0xFF0000, TokenStyleUtil.gradientRgb(0, 1, stops));
    }

    @Test
    void offsetsStayWithinTheirBoundsAndMove() {
        for (long t = 0; t < 3000; t += 37) {
            for (int i = 0; i < 8; i++) {
                assertTrue(Math.abs(TokenStyleUtil.wiggleYOffsetPx(t, i, 2f)) <= 2f);
                float bounce = TokenStyleUtil.bounceYOffsetPx(t, i, 3f, 2f);
                assertTrue(bounce <= 0f && bounce >= -3f);
                assertTrue(Math.abs(TokenStyleUtil.waveXOffsetPx(t, i, 2f, 1f)) <= 2f);
                assertTrue(Math.abs(TokenStyleUtil.shakeXOffsetPx(t, i, 1.5f)) <= 1.5f);
                assertTrue(Math.abs(TokenStyleUtil.glitchJitterX(t, i, 0.5f)) <= 1f);
                assertTrue(Math.abs(TokenStyleUtil.glitchJitterY(t, i, 0.5f)) <= 1f);
            }
        }
        // Neighbouring glyphs differ by 0.9 radians of wiggle phase. At speed 1, 250 ms is a
        // quarter of a wave cycle, from sin 0 to sin π/2.
        assertNotEquals(TokenStyleUtil.wiggleYOffsetPx(500, 0, 2f), TokenStyleUtil.wiggleYOffsetPx(500, 1, 2f));
        assertNotEquals(TokenStyleUtil.waveXOffsetPx(0, 0, 2f, 1f), TokenStyleUtil.waveXOffsetPx(250, 0, 2f, 1f));
        assertNotEquals(TokenStyleUtil.shakeXOffsetPx(0, 0, 1f), TokenStyleUtil.shakeXOffsetPx(0, 1, 1f));
    }

    @Test
    void glitchIsNeverOnAtZeroAndAlwaysOnAtOne() {
        // noise lies in [0, 1), so noise < 0 never holds and noise < 1 always does. At intensity 1
        // the tint always moves the colour 60% toward cyan or magenta.
        for (long t = 0; t < 2000; t += 53) {
            for (int i = 0; i < 8; i++) {
                assertFalse(TokenStyleUtil.glitchActive(t, i, 0f));
                assertEquals(0x123456, TokenStyleUtil.glitchTintRgb(t, i, 0x123456, 0f));
                assertTrue(TokenStyleUtil.glitchActive(t, i, 1f));
                assertNotEquals(0x123456, TokenStyleUtil.glitchTintRgb(t, i, 0x123456, 1f));
            }
        }
    }

    @Test
    void pulseKeepsHueAndAlpha() {
        // Brightness spans 0.5 to 1, so red stays between about 128 and 255, blue stays 0, and
        // green keeps its 128/255 ratio to red within rounding.
        for (long t = 0; t < 1000; t += 41) {
            int c = TokenStyleUtil.pulseRgb(t, 0x80FF8000, 1f);
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF;
            assertEquals(0x80, c >>> 24);
            assertEquals(0, c & 0xFF);
            assertTrue(r >= 127 && r <= 255);
            assertEquals(128 / 255f, g / (float) r, 0.02f);
        }
    }
}
