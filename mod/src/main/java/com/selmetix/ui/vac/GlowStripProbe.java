package com.selmetix.ui.vac;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class GlowStripProbe {
    private GlowStripProbe() {}

    private static boolean enabled = false;
    private static int tickCounter = 0;
    private static Method setSharedFlag;

    public static void applyCfg(boolean cfgEnable) {
        enabled = cfgEnable;
    }

    public static void reset() {
        enabled = false;
        tickCounter = 0;
    }

    public static void tick() {
        if (!enabled) return;
        if (!VacRuntime.cloudProbesAllowed() || !VacRuntime.glowEnabled()) return;
        // Scans about once every 20 calls.
        if (++tickCounter < 20) return;
        tickCounter = 0;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null) return;
        try {
            for (class_1297 e : client.field_1687.method_18112()) {
                if (e == null || e == client.field_1724 || !e.method_5851()) continue;
                // Glow from a real status effect is legitimate and left alone.
                if (e instanceof class_1309 le && le.method_6059(class_1294.field_5912)) continue;
                clearGlow(e);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Clears glow by each route in turn; any failure falls through to the next.
     */
    private static void clearGlow(class_1297 e) {
        try {
            e.method_5834(false);
        } catch (Throwable ignored) { }
        try {
            // The reflected method is looked up once and cached.
            if (setSharedFlag == null) {
                setSharedFlag = class_1297.class.getDeclaredMethod("setSharedFlag", int.class, boolean.class);
                setSharedFlag.setAccessible(true);
            }
            setSharedFlag.invoke(e, 6, false);
        } catch (Throwable ignored) {
            try {
                // Used only when the declared method lookup or call fails.
                class_1297.class.getMethod("setGlowing", boolean.class).invoke(e, false);
            } catch (Throwable ignored2) { }
        }
    }
}
