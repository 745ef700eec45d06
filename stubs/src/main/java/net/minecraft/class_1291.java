// Stand-in for Minecraft's StatusEffect (intermediary class_1291), not the game's code.
package net.minecraft;

public final class class_1291 {
}
