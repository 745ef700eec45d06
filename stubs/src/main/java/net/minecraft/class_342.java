// Stand-in for Minecraft's TextFieldWidget (intermediary class_342), not the game's code.
package net.minecraft;

import java.util.function.BiFunction;

public class class_342 implements class_364 {
    private final int x, y, w, h;
    private String text = "";
    private int maxLength = 32;
    private boolean focused;
    private class_2561 placeholder;
    private BiFunction<String, Integer, class_5481> provider = (s, i) -> class_5481.method_30747(s, class_2583.field_24360);

    public class_342(class_327 font, int x, int y, int w, int h, class_2561 message) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void method_1880(int max) { maxLength = max; }
    public void method_47404(class_2561 hint) { placeholder = hint; }
    public void method_1854(BiFunction<String, Integer, class_5481> p) { provider = p; }
    public String method_1882() { return text; }

    @Override
    public void method_25365(boolean on) { focused = on; }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        method_25365(mx >= x && mx < x + w && my >= y && my < y + h);
        return focused;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!focused || text.length() >= maxLength) return false;
        text += chr;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!focused || keyCode != 259 || text.isEmpty()) return false;
        text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.method_25294(x, y, x + w, y + h, 0xFF000000);
        int ty = y + (h - 8) / 2;
        if (text.isEmpty() && placeholder != null) {
            g.method_51433(null, placeholder.getString(), x + 4, ty, 0xFF707070, false);
        } else {
            g.method_51433(null, provider.apply(text, 0).text(), x + 4, ty, 0xFFE0E0E0, true);
        }
    }
}
