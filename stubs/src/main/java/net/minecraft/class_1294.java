// Stand-in for Minecraft's StatusEffects (intermediary class_1294), not the game's code.
package net.minecraft;

public final class class_1294 {
    /** GLOWING */
    public static final class_1291 field_5912 = new class_1291();
}
