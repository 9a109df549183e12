// Stand-in for Minecraft's StringVisitable (net.minecraft.class_5348, stubs/): text made of styled pieces.
package net.minecraft;

import java.util.function.BiPredicate;

public interface class_5348 {
    /** EMPTY */
    class_5348 field_25310 = visitor -> true;

    /** The stand-in's own walk: each piece's string and style, in order; false from the visitor stops it. */
    boolean visitPieces(BiPredicate<String, class_2583> visitor);

    /** styled */
    static class_5348 method_29431(String text, class_2583 style) {
        return visitor -> visitor.test(text, style);
    }

    /** concat */
    static class_5348 method_29433(class_5348... parts) {
        return visitor -> {
            for (class_5348 part : parts) {
                if (!part.visitPieces(visitor)) return false;
            }
            return true;
        };
    }
}
