// Stand-in for Minecraft's Language (net.minecraft.class_2477, stubs/): left-to-right text only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_2477 {
    private static final class_2477 INSTANCE = new class_2477() {
    };

    /** getInstance */
    public static class_2477 method_10517() {
        return INSTANCE;
    }

    /** reorder: each line's code points, in order. */
    public List<class_5481> method_30933(List<class_5348> lines) {
        List<class_5481> out = new ArrayList<>();
        for (class_5348 line : lines) {
            out.add(visitor -> class_5223.method_27476(line, class_2583.field_24360, visitor));
        }
        return out;
    }
}
