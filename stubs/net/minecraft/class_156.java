// Stand-in for Minecraft's Util (net.minecraft.class_156, stubs/).
package net.minecraft;

public class class_156 {
    /** getMeasuringTimeMs: a monotonic clock in ms. */
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }
}
