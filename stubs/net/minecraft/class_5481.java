// Stand-in for Minecraft's OrderedText (net.minecraft.class_5481, stubs/): hands its code points to a visitor.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);
}
