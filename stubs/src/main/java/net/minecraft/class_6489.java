// Stand-in for Minecraft's GameVersion (intermediary class_6489), not the game's code.
package net.minecraft;

public final class class_6489 {
    public String method_48018() { return "1.20.1"; }
    public String method_48019() { return "1.20.1"; }
}
