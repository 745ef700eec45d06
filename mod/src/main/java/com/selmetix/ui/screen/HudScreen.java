/*
 * Builds a screen from a layout parsed out of JSON, and places every element inside a viewport
 * that keeps the layout's aspect ratio. Elements of type "input" become class_342 widgets stored
 * by field name or id. All other elements are drawn on every frame as an image, a button box
 * and/or centered text. Clicks and Enter send the layout id, the element id and a JSON object of
 * the input values through HudNetworking, and closing sends a close message. computeViewport must
 * run before any scale helper, so construction, rendering and clicking each call it first.
 */
package com.selmetix.ui.screen;

import com.selmetix.ui.model.HudJson;
import com.selmetix.ui.model.HudLayout;
import com.selmetix.ui.net.HudNetworking;
import com.selmetix.ui.render.UrlTextureCache;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class HudScreen extends class_437 {

    private final HudLayout layout;

    /**
     * Viewport rectangle in screen pixels, rewritten only by computeViewport and read by every
     * scale helper.
     */
    private int viewX, viewY, viewW, viewH;

    /**
     * Insertion order decides which input gets focus and the order of fields in the JSON; a later
     * element with the same key replaces the earlier entry.
     */
    private final Map<String, class_342> inputs = new LinkedHashMap<>();

    private HudScreen(HudLayout layout) {
        super(class_2561.method_43470(layout.title != null && !layout.title.isBlank() ? layout.title : "GuardianUI"));
        this.layout = layout;
    }

    public static HudScreen fromJson(String json) {
        return new HudScreen(HudJson.parse(json));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Clearing first makes a repeated call rebuild the map instead of adding to it.
        inputs.clear();
        method_37067();
        computeViewport();

        for (HudLayout.HudElement e : layout.elements) {
            if (!"input".equals(e.type)) continue;
            int sx = scaleX(e.x);
            int sy = scaleY(e.y);
            int sw = scaleWidth(e.w);
            int sh = Math.max(18, scaleHeight(e.h));
            // The widget is centered vertically in the scaled box and capped at 20 tall, e.g.
            // sh=30 gives a y offset of 6 and height 20.
            class_342 edit = new class_342(field_22793, sx, sy + Math.max(0, (sh - 18) / 2), sw, Math.min(sh, 20), class_2561.method_43470(e.placeholder == null ? "" : e.placeholder));
            edit.method_1880(64);
            try {
                edit.method_47404(class_2561.method_43470(e.placeholder != null && !e.placeholder.isBlank() ? e.placeholder : "点击输入…"));
            } catch (Throwable ignored) {
            }
            if (e.password) {
                // Masks the display only: each character shows as '*', while the real text is
                // still what collectFieldsJson sends.
                edit.method_1854((s, i) -> class_5481.method_30747("*".repeat(s.length()), class_2583.field_24360));
            }
            String key = e.field != null && !e.field.isBlank() ? e.field : e.id;
            inputs.put(key, edit);
            method_37063(edit);
        }

        // Hands the first input in layout order to method_48265.
        if (!inputs.isEmpty()) method_48265(inputs.values().iterator().next());
    }

    // Fits the layout's aspect ratio into the screen, letterboxing the remaining space.
    private void computeViewport() {
        double aspect = layout.aspect;
        // Any ratio outside 0.3–4.5, including an unset 0, falls back to 16:9.
        if (aspect < 0.3 || aspect > 4.5) aspect = 16.0 / 9.0;
        // Math.max avoids dividing by zero when the height is 0.
        double screenAspect = (double) field_22789 / Math.max(1, field_22790);
        // Example: a 1920x1080 screen with a 4:3 layout has 1.78 > 1.33, so viewH=1080,
        // viewW=1440, viewX=240, leaving 240-pixel bars on each side.
        if (screenAspect > aspect) {
            viewH = field_22790;
            viewW = (int) Math.round(viewH * aspect);
            viewX = (field_22789 - viewW) / 2;
            viewY = 0;
        } else {
            viewW = field_22789;
            viewH = (int) Math.round(viewW / aspect);
            viewX = 0;
            viewY = (field_22790 - viewH) / 2;
        }
    }

    private int scaleX(double nx) {
        return viewX + (int) Math.round(nx * viewW);
    }

    private int scaleY(double ny) {
        return viewY + (int) Math.round(ny * viewH);
    }

    private int scaleWidth(double nw) {
        // Normalized 0..1 sizes map to pixels, never below 8, so tiny or zero sizes stay visible.
        return Math.max(8, (int) Math.round(nw * viewW));
    }

    private int scaleHeight(double nh) {
        return Math.max(8, (int) Math.round(nh * viewH));
    }

    /**
     * Builds a flat JSON object of every input's text, e.g. key user with text a"b gives
     * {"user":"a\"b"}.
     */
    private String collectFieldsJson() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, class_342> entry : inputs.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            String v = entry.getValue().method_1882();
            if (v == null) v = "";
            sb.append('"').append(esc(entry.getKey())).append("\":\"").append(esc(v)).append('"');
        }
        sb.append('}');
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float tickDelta) {
        // Recomputed on each frame so the layout follows the current screen size.
        computeViewport();
        g.method_25294(0, 0, field_22789, field_22790, 0xFF000000);
        if (layout.background != null && !layout.background.isBlank()) {
            class_2960 bg = UrlTextureCache.get(layout.background);
            if (bg != null) {
                RenderSystem.enableBlend();
                g.method_25290(class_1921::method_62277, bg, viewX, viewY, 0, 0, viewW, viewH, viewW, viewH);
            } else {
                g.method_25294(viewX, viewY, viewX + viewW, viewY + viewH, 0xCC101018);
            }
        } else {
            g.method_25294(viewX, viewY, viewX + viewW, viewY + viewH, 0xCC1A2030);
        }

        // Elements are drawn in list order, so later ones sit on top; the click handler walks the
        // list in reverse to match.
        for (HudLayout.HudElement e : layout.elements) {
            if ("input".equals(e.type)) continue;
            int x = scaleX(e.x);
            int y = scaleY(e.y);
            int w = scaleWidth(e.w);
            int h = scaleHeight(e.h);
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;

            if (e.image != null && !e.image.isBlank()) {
                class_2960 tex = UrlTextureCache.get(e.image);
                if (tex != null) {
                    RenderSystem.enableBlend();
                    // Hovered image buttons are brightened through the shader color, which is
                    // reset right after so later draws are not tinted.
                    if (hover && "button".equals(e.type)) RenderSystem.setShaderColor(1.15f, 1.15f, 1.15f, 1f);
                    g.method_25290(class_1921::method_62277, tex, x, y, 0, 0, w, h, w, h);
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                } else if ("button".equals(e.type)) {
                    int bg = hover ? 0xCC2E7D32 : 0xAA1B5E20;
                    g.method_25294(x, y, x + w, y + h, bg);
                }
            } else if ("button".equals(e.type)) {
                int bg = hover ? 0xCC3567D6 : 0xAA2A4A9A;
                g.method_25294(x, y, x + w, y + h, bg);
            }

            if (e.text != null && !e.text.isBlank()) {
                int color = parseColor(e.color);
                // When the text is wider than the box, the offset clamps to 0 and the text starts
                // at the left edge.
                int tx = x + Math.max(0, (w - field_22793.method_1727(e.text)) / 2);
                int ty = y + Math.max(0, (h - 8) / 2);
                g.method_51433(field_22793, e.text, tx, ty, color, true);
            }
            if (hover && "button".equals(e.type)) {
                g.method_25294(x, y + h - 2, x + w, y + h, 0xFFFFFFFF);
            }
        }

        // Called after the custom elements, so whatever the superclass draws lands on top of them.
        super.method_25394(g, mouseX, mouseY, tickDelta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is hit-tested against layout elements; other buttons go straight to the
        // superclass.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        computeViewport();
        // Widgets handled by the superclass get the click first, so a click inside an input never
        // also fires an element underneath.
        if (super.method_25402(mouseX, mouseY, button)) return true;
        for (int i = layout.elements.size() - 1; i >= 0; i--) {
            HudLayout.HudElement e = layout.elements.get(i);
            if ("input".equals(e.type) || "label".equals(e.type)) continue;
            int x = scaleX(e.x);
            int y = scaleY(e.y);
            int w = scaleWidth(e.w);
            int h = scaleHeight(e.h);
            if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                // A hovered element sends a click if it is a button or image, or if it has any
                // commands.
                boolean clickable = !e.commands.isEmpty() || "button".equals(e.type) || "image".equals(e.type);
                if (clickable) {
                    // Returning at once means one press sends at most one click, from the topmost
                    // matching element.
                    HudNetworking.sendClick(layout.id, e.id, collectFieldsJson());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Enter / keypad Enter submits through the first login or register button.
        if (keyCode == 257 || keyCode == 335) {
            for (HudLayout.HudElement e : layout.elements) {
                if (!"button".equals(e.type)) continue;
                for (String cmd : e.commands) {
                    // Matching is case-insensitive; "auth:login" and "auth:register" may appear
                    // anywhere in the command, but "login" must be the whole command.
                    String c = cmd.toLowerCase();
                    if (c.contains("auth:login") || c.contains("auth:register") || c.equals("login")) {
                        HudNetworking.sendClick(layout.id, e.id, collectFieldsJson());
                        return true;
                    }
                }
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // The close message goes out before the superclass handles closing.
        HudNetworking.sendClose(layout.id);
        super.method_25419();
    }

    /**
     * Example: "#FFAA00" gives 0xFFFFAA00. A null or malformed value, or one of any other length,
     * falls back to 0xFFFFFFFF.
     */
    private static int parseColor(String s) {
        try {
            String v = s.startsWith("#") ? s.substring(1) : s;
            if (v.length() == 6) return 0xFF000000 | Integer.parseInt(v, 16);
            // Eight digits are parsed as a long so values above 0x7FFFFFFF are accepted, and the
            // cast keeps the low 32 bits, e.g. "80FF0000" gives 0x80FF0000.
            if (v.length() == 8) return (int) Long.parseLong(v, 16);
        } catch (Exception ignored) {
        }
        return 0xFFFFFFFF;
    }
}
