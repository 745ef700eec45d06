// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634), not the game's code.
package net.minecraft;

public final class class_634 {
}
