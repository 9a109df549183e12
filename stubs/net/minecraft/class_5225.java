// Stand-in for Minecraft's TextHandler (net.minecraft.class_5225, stubs/): measures by a small fixed
// rule of its own and wraps greedily at spaces, dropping the space or newline where a line breaks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class class_5225 {
    /** The stand-in's glyph widths: narrow punctuation and "i", wide "W", "M" and "@". */
    static int glyphWidth(int codePoint) {
        // Fixed widths, unlike Minecraft, whose TextHandler asks the font for each glyph's width
        // under its style.
        if (codePoint == ' ') return 4;
        if ("il!.,:;'|".indexOf(codePoint) >= 0) return 2;
        if ("WMmw@".indexOf(codePoint) >= 0) return 8;
        return 6;
    }

    static int width(String text) {
        return text.codePoints().map(class_5225::glyphWidth).sum();
    }

    static String plain(class_5348 text) {
        StringBuilder sb = new StringBuilder();
        class_5223.method_27476(text, class_2583.field_24360, (index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    /** wrapLines */
    public List<class_5348> method_27498(String text, int maxWidth, class_2583 style) {
        List<class_5348> lines = new ArrayList<>();
        int start = 0, lineWidth = 0, lastSpace = -1;
        for (int i = 0, next; i < text.length(); i = next) {
            int codePoint = text.codePointAt(i);
            next = i + Character.charCount(codePoint);
            if (codePoint == '\n' || (codePoint == ' ' && lineWidth + glyphWidth(codePoint) > maxWidth)) {
                // The line ends here and the newline or space is dropped.
                lines.add(class_5348.method_29431(text.substring(start, i), style));
                start = next;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            if (codePoint == ' ') lastSpace = i;
            lineWidth += glyphWidth(codePoint);
            if (lineWidth > maxWidth && i > start) {
                // Back to the last space, which is dropped; a word with no space before it breaks here.
                int end = lastSpace >= 0 ? lastSpace : i;
                lines.add(class_5348.method_29431(text.substring(start, end), style));
                start = lastSpace >= 0 ? lastSpace + 1 : i;
                lineWidth = width(text.substring(start, next));
                lastSpace = -1;
            }
        }
        lines.add(class_5348.method_29431(text.substring(start), style));
        return lines;
    }

    /** wrapLines */
    public List<class_5348> method_27495(class_5348 text, int maxWidth, class_2583 style) {
        // Pieces are flattened and all restyled with the given style; Minecraft keeps each piece's
        // style.
        return method_27498(plain(text), maxWidth, style);
    }

    /** wrapLines, with the prefix before every line but the first */
    public List<class_5348> method_35714(class_5348 text, int maxWidth, class_2583 style, class_5348 wrappedLinePrefix) {
        List<class_5348> lines = method_27498(plain(text), maxWidth, style);
        for (int i = 1; i < lines.size(); i++) {
            lines.set(i, class_5348.method_29433(wrappedLinePrefix, lines.get(i)));
        }
        return lines;
    }

    /** wrapLines, telling the consumer whether each line continues the one before */
    public void method_29971(class_5348 text, int maxWidth, class_2583 style, BiConsumer<class_5348, Boolean> lineConsumer) {
        List<class_5348> lines = method_27498(plain(text), maxWidth, style);
        for (int i = 0; i < lines.size(); i++) {
            lineConsumer.accept(lines.get(i), i > 0);
        }
    }
}
