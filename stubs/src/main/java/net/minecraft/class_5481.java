// Stand-in for Minecraft's OrderedText (intermediary class_5481), not the game's code.
package net.minecraft;

public interface class_5481 {
    String text();

    /** styledForwardsVisitedString */
    static class_5481 method_30747(String s, class_2583 style) {
        return () -> s;
    }
}
