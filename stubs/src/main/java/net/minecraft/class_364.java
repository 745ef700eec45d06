// Stand-in for Minecraft's Element (intermediary class_364): what a screen passes input to and draws.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; }
    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean method_25400(char chr, int modifiers) { return false; }
    default void method_25365(boolean focused) { }
    default void method_25394(class_332 g, int mouseX, int mouseY, float delta) { }
}
