// Stand-in for Minecraft's Text (intermediary class_2561), not the game's code.
package net.minecraft;

public interface class_2561 {
    String getString();

    /** literal */
    static class_2561 method_43470(String s) {
        return () -> s;
    }
}
