// Stand-in for Minecraft's MutableText (net.minecraft.class_5250, stubs/): one literal with a style.
package net.minecraft;

import java.util.function.BiPredicate;

public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style = class_2583.field_24360;

    class_5250(String text) {
        this.text = text;
    }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public boolean visitPieces(BiPredicate<String, class_2583> visitor) {
        return visitor.test(text, style);
    }
}
