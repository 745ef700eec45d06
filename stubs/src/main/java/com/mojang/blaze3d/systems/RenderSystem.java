// Stand-in for Minecraft's RenderSystem: keeps the shader colour that the draw context tints textures with.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};

    private RenderSystem() { }

    public static void enableBlend() { }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }
}
