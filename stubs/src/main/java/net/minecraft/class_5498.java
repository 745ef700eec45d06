// Stand-in for Minecraft's Perspective (intermediary class_5498), not the game's code.
package net.minecraft;

public enum class_5498 {
    field_26664, field_26665, field_26666;

    public static final java.util.List<String> WORDS = java.util.List.of("first", "back", "front");
}
