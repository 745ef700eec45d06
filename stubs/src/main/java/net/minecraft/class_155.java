// Stand-in for Minecraft's SharedConstants (intermediary class_155), not the game's code.
package net.minecraft;

public final class class_155 {
    /** getGameVersion */
    public static class_6489 method_16673() {
        return new class_6489();
    }
}
