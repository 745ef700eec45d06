// Stand-in for Minecraft's RenderLayer (intermediary class_1921), not the game's code.
package net.minecraft;

public final class class_1921 {
    /** getGuiTextured */
    public static class_1921 method_62277(class_2960 texture) {
        return new class_1921();
    }
}
