// Stand-in for Minecraft's VertexConsumerProvider (net.minecraft.class_4597, stubs/): only passed through.
package net.minecraft;

public interface class_4597 {
}
