// Stand-in for Minecraft's Text (net.minecraft.class_2561, stubs/).
package net.minecraft;

/**
 * Offers only literal text built from a plain string.
 */
public interface class_2561 extends class_5348 {
    /** literal */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** of */
    static class_2561 method_30163(String text) {
        return method_43470(text);
    }

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visitPieces((piece, style) -> {
            sb.append(piece);
            return true;
        });
        return sb.toString();
    }
}
