// Stand-in for Minecraft's Screen (intermediary class_437), not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private final class_2561 title;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 method_25440() { return title; }
    public boolean method_25421() { return true; }

    /** init(client, width, height) */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    protected void method_25426() { }

    protected void method_37067() {
        children.clear();
        focused = null;
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** setInitialFocus */
    protected void method_48265(class_364 element) {
        if (focused != null) focused.method_25365(false);
        focused = element;
        element.method_25365(true);
    }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) child.method_25394(g, mouseX, mouseY, delta);
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : children) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_48265(child);
                return true;
            }
        }
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }
}
