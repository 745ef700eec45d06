// Stand-in for Minecraft's DrawContext (intermediary class_332): paints into an image of the window.
// Not a renderer: fills, textures scaled to the box, and text in a plain monospaced font.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.Function;

public final class class_332 {
    private final BufferedImage target;

    public class_332(BufferedImage target) {
        this.target = target;
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        for (int y = Math.min(y1, y2); y < Math.max(y1, y2); y++) {
            for (int x = Math.min(x1, x2); x < Math.max(x1, x2); x++) blend(x, y, color);
        }
    }

    /** drawTexture: the texture's region (u, v, w, h) of (texW, texH) scaled to the box, tinted by the shader colour. */
    public void method_25290(Function<class_2960, class_1921> layers, class_2960 id, int x, int y, float u, float v,
                             int w, int h, int texW, int texH) {
        class_1043 texture = class_310.method_1551().method_1531().get(id);
        if (texture == null) return;
        BufferedImage src = texture.image.image;
        float[] tint = RenderSystem.getShaderColor();
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int sx = (int) ((u + dx) * src.getWidth() / texW);
                int sy = (int) ((v + dy) * src.getHeight() / texH);
                int c = src.getRGB(Math.min(sx, src.getWidth() - 1), Math.min(sy, src.getHeight() - 1));
                int out = 0;
                for (int ch = 0; ch < 4; ch++) {
                    int value = Math.min(255, Math.round(((c >>> (ch * 8)) & 0xFF) * tint[(6 - ch) % 4]));
                    out |= value << (ch * 8);
                }
                blend(x + dx, y + dy, out);
            }
        }
    }

    /** drawText */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        Graphics2D g = target.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 8);
        g.dispose();
        return x + text.length() * 6;
    }

    private void blend(int x, int y, int color) {
        if (x < 0 || y < 0 || x >= target.getWidth() || y >= target.getHeight()) return;
        float a = (color >>> 24) / 255f;
        int under = target.getRGB(x, y);
        int out = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = Math.round(((color >> shift) & 0xFF) * a + ((under >> shift) & 0xFF) * (1 - a));
            out |= c << shift;
        }
        target.setRGB(x, y, out);
    }
}
