// Stand-in for Minecraft's TextRenderer (intermediary class_327): every glyph is 6 pixels wide.
package net.minecraft;

public final class class_327 {
    /** getWidth */
    public int method_1727(String text) {
        return text.length() * 6;
    }
}
