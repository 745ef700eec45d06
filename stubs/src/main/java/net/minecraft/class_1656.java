// Stand-in for Minecraft's PlayerAbilities (intermediary class_1656), not the game's code.
package net.minecraft;

public final class class_1656 {
    /** flying */
    public boolean field_7479;
}
