// Stand-in for Minecraft's Style (intermediary class_2583), not the game's code.
package net.minecraft;

public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583();
}
