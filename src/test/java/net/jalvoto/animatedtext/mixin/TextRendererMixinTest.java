/*
 * Draws tagged text through the three draw methods and reads back the recorded calls in tr.drawn:
 * which glyphs, at what x, in what colour, and the end x returned. The last test checks that each
 * width method measures only what is drawn.
 */
package net.jalvoto.animatedtext.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import net.jalvoto.animatedtext.api.AnimatedTextMeasure;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5251;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** Calls the woven TextRenderer stand-in as the game does. */
class TextRendererMixinTest {
    private final class_327 tr = new class_327();

    /**
     * Joins the parts into one visitable text and reorders it into a single ordered line, each
     * part keeping its style.
     */
    private static class_5481 ordered(class_5348... parts) {
        return class_2477.method_10517().method_30933(List.of(class_5348.method_29433(parts))).get(0);
    }

    private String glyphs() {
        return tr.drawn.stream().map(class_327.Drawn::text).collect(Collectors.joining());
    }

    @Test
    void drawStringDrawsEachMeasuredGlyphInItsColour() {
        String raw = "<color:#ff0000>Hi</color> &9there";
        int endX = tr.method_27521(raw, 10, 5, 0xFFFFFF, false, new Matrix4f(), null, class_327.class_6415.NORMAL, 0, 15);

        assertEquals(AnimatedTextMeasure.stripForWidth(raw), glyphs());
        // Tagged raw text is drawn one glyph per call: H and i in red, the space in the caller's
        // 0xFFFFFF, and the five glyphs after &9 in 0x5555FF.
        assertEquals(List.of(0xFF0000, 0xFF0000, 0xFFFFFF, 0x5555FF, 0x5555FF, 0x5555FF, 0x5555FF, 0x5555FF),
                tr.drawn.stream().map(class_327.Drawn::color).collect(Collectors.toList()));
        // Each glyph starts where the previous glyph's measured width ends, beginning at x 10.
        float x = 10;
        for (class_327.Drawn d : tr.drawn) {
            assertEquals(x, d.x());
            x += tr.method_1727(d.text());
        }
        assertEquals(10 + tr.method_1727("Hi there"), endX);
    }

    @Test
    void drawOrderedRunsFollowOnFromXInTheirStyleColour() {
        class_2583 red = class_2583.field_24360.method_27703(class_5251.method_27717(0xFF0000));
        class_5481 text = ordered(class_5348.method_29431("ab ", class_2583.field_24360),
                class_5348.method_29431("<wave>Wi</wave>", red), class_5348.method_29431(" cd", class_2583.field_24360));

        int endX = tr.method_22942(text, 100, 0, 0xFFFFFF, false, new Matrix4f(), null, class_327.class_6415.NORMAL, 0, 15);

        assertEquals("ab Wi cd", glyphs());
        assertEquals(100, tr.drawn.get(0).x());
        // The untagged "ab " is drawn as one call, so calls 1 and 2 are W and i, coloured by their
        // part's red style.
        for (int i = 1; i <= 2; i++) {
            assertEquals(0xFF0000, tr.drawn.get(i).color());
        }
        // The wave tag's default amplitude of 1.0 can move W by up to one pixel, hence the
        // tolerance. " cd" after it starts from the unshifted position.
        assertEquals(100 + tr.method_1727("ab "), tr.drawn.get(1).x(), 1f);
        assertEquals(100 + tr.method_1727("ab Wi"), tr.drawn.get(3).x());
        assertEquals(100 + tr.method_1727("ab Wi cd"), endX);
    }

    @Test
    void drawTextReturnsTheEndX() {
        int endX = tr.method_30882(class_2561.method_43470("<pulse>Wi</pulse>"), 50, 0, 0xFFFFFF, false,
                new Matrix4f(), null, class_327.class_6415.NORMAL, 0, 15);

        assertEquals("Wi", glyphs());
        assertEquals(50 + tr.method_1727("Wi"), endX);
    }

    @Test
    void getWidthMeasuresTheTextWithoutTagsOrCodes() {
        assertEquals(tr.method_1727("Hi"), tr.method_1727("<rainbow>Hi</rainbow>"));
        // Once text is tagged, &a is stripped along with the tags; so is the trailing &r in the
        // next case.
        assertEquals(tr.method_1727("Wil"), tr.method_30880(ordered(class_5348.method_29431("&aW<wave>il</wave>", class_2583.field_24360))));
        assertEquals(tr.method_1727("i i"), tr.method_27525(class_2561.method_30163("<pulse>i i</pulse>&r")));

        // Glyphs that scramble or change case are all counted as wide as "W"; a space keeps its own width.
        assertEquals(3 * tr.method_1727("W") + tr.method_1727(" "), tr.method_1727("<scramble>il i</scramble>"));
        // The '.' also counts as wide as W.
        assertEquals(3 * tr.method_1727("W"), tr.method_1727("<randomcase>a.i</randomcase>"));

        // Untagged text is measured by the game, codes included.
        assertTrue(tr.method_1727("&aHi") > tr.method_1727("Hi"));
    }
}
