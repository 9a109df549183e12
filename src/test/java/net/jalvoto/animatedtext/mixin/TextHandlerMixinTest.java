/*
 * Wraps one rainbow-tagged line at width 24 through the renderer's text handler in three ways: as
 * a list of lines, with a prefix on later lines, and through a consumer that is told whether each
 * line continues. Each line comes back closed and reopened in the tags open around it, so no line
 * loses its effect or a glyph. wrapAnimated is checked for the visible text of its lines.
 */
package net.jalvoto.animatedtext.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.jalvoto.animatedtext.api.AnimatedTextMeasure;
import net.jalvoto.animatedtext.util.AnimatedTextWrapUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5223;
import net.minecraft.class_5225;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.junit.jupiter.api.Test;

/** Calls the woven TextHandler stand-in as the game does; four glyphs of "a" fill a width of 24. */
class TextHandlerMixinTest {
    private final class_327 tr = new class_327();
    private final class_5225 handler = tr.method_27527();
    private final class_5348 text = class_2561.method_30163("<rainbow>aaaa bbbb</rainbow> cc");

    /**
     * Visits every code point with an empty style and rebuilds the raw string, tags included, so
     * the expected lines can show the tags each line carries.
     */
    private static String string(class_5348 line) {
        StringBuilder sb = new StringBuilder();
        class_5223.method_27476(line, class_2583.field_24360, (index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    private static List<String> strings(List<class_5348> lines) {
        return lines.stream().map(TextHandlerMixinTest::string).collect(Collectors.toList());
    }

    @Test
    void wrapLinesKeepsEachLineInItsTagsWithNoGlyphLost() {
        assertEquals(List.of("<rainbow>aaaa</rainbow>", "<rainbow>bbbb</rainbow>", "cc"),
                strings(handler.method_27495(text, 24, class_2583.field_24360)));

        // The prefix "> " goes ahead of the reopened tag, and only on lines after the first.
        assertEquals(List.of("<rainbow>aaaa</rainbow>", "> <rainbow>bbbb</rainbow>", "> cc"),
                strings(handler.method_35714(text, 24, class_2583.field_24360, class_5348.method_29431("> ", class_2583.field_24360))));

        List<String> consumed = new ArrayList<>();
        handler.method_29971(text, 24, class_2583.field_24360, (line, continued) -> consumed.add(continued + " " + string(line)));
        assertEquals(List.of("false <rainbow>aaaa</rainbow>", "true <rainbow>bbbb</rainbow>", "true cc"), consumed);
    }

    @Test
    void wrapAnimatedGivesOrderedLinesOfTheVisibleText() {
        List<String> visible = new ArrayList<>();
        // The newline forces a break, so cc gets its own line. Tags are stripped from each line
        // before comparing, so only the visible glyphs and where they split are checked.
        for (class_5481 line : AnimatedTextWrapUtil.wrapAnimated(tr, "<wave>aaaa bbbb</wave>\ncc", 24)) {
            StringBuilder sb = new StringBuilder();
            line.accept((index, style, codePoint) -> {
                sb.appendCodePoint(codePoint);
                return true;
            });
            visible.add(AnimatedTextMeasure.stripForWidth(sb.toString()));
        }
        assertEquals(List.of("aaaa", "bbbb", "cc"), visible);
    }
}
