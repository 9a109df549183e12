// Stand-in for Minecraft's TextRenderer (net.minecraft.class_327, stubs/): measures with TextHandler's
// fixed rule, and draws nothing: it records each draw call it receives in `drawn` and returns the end x.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    /** TextLayerType */
    public enum class_6415 {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    /** One draw call as received: the text, where, and in what colour. */
    public record Drawn(String text, float x, float y, int color) {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final class_5225 handler = new class_5225();

    /** getWidth */
    public int method_1727(String text) {
        return class_5225.width(text);
    }

    /** getWidth */
    public int method_27525(class_5348 text) {
        return class_5225.width(class_5225.plain(text));
    }

    /** getWidth */
    public int method_30880(class_5481 text) {
        return class_5225.width(plain(text));
    }

    /** draw */
    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertices, class_6415 layer, int backgroundColor, int light) {
        return record(text, x, y, color);
    }

    /** draw */
    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertices, class_6415 layer, int backgroundColor, int light) {
        return record(text.getString(), x, y, color);
    }

    /** draw */
    public int method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertices, class_6415 layer, int backgroundColor, int light) {
        return record(plain(text), x, y, color);
    }

    /** getTextHandler */
    public class_5225 method_27527() {
        return handler;
    }

    /**
     * All three draws end here; shadow, matrix, vertices, layer, background and light go unused,
     * unlike the game's.
     */
    private int record(String text, float x, float y, int color) {
        drawn.add(new Drawn(text, x, y, color));
        return (int) (x + class_5225.width(text));
    }

    private static String plain(class_5481 text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }
}
