// Stand-in for Minecraft's Inventory (intermediary class_1263), not the game's code.
package net.minecraft;

public interface class_1263 {
}
