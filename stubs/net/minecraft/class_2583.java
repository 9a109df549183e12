// Stand-in for Minecraft's Style (net.minecraft.class_2583, stubs/): carries an optional TextColor only.
package net.minecraft;

import java.util.Objects;

public class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null);

    private final class_5251 color;

    private class_2583(class_5251 color) {
        this.color = color;
    }

    /** withColor */
    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color);
    }

    /** getColor: null when unset */
    public class_5251 method_10973() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 other && Objects.equals(other.color, color);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }
}
