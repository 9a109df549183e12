// Stand-in for Minecraft's TextVisitFactory (net.minecraft.class_5223, stubs/).
package net.minecraft;

public class class_5223 {
    /**
     * visitFormatted: every code point of every piece, with its index in the piece and the piece's
     * style (the given style where the piece sets no colour); stops when the visitor says false.
     */
    public static boolean method_27476(class_5348 text, class_2583 style, class_5224 visitor) {
        return text.visitPieces((piece, own) -> {
            class_2583 effective = own.method_10973() != null ? own : style;
            // Unlike the game, a '§' code passes through as glyphs here.
            for (int i = 0; i < piece.length(); i += Character.charCount(piece.codePointAt(i))) {
                if (!visitor.accept(i, effective, piece.codePointAt(i))) return false;
            }
            return true;
        });
    }
}
