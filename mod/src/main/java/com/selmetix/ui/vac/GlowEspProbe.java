package com.selmetix.ui.vac;

import com.selmetix.ui.net.VacNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class GlowEspProbe {
    private GlowEspProbe() {}

    private static boolean enabled = false;
    /**
     * Floor of 10 is enforced by setMaxGlowPerSec.
     */
    private static int maxGlowPerSec = 80;
    private static int glowSamples = 0;
    private static long windowStartMs = System.currentTimeMillis();
    private static long lastReportMs = 0L;

    public static void applyCfg(boolean cfgEnable) {
        enabled = cfgEnable;
    }

    public static void reset() {
        enabled = false;
        glowSamples = 0;
    }

    public static void setMaxGlowPerSec(int v) {
        maxGlowPerSec = Math.max(10, v);
    }

    public static void tick() {
        if (!enabled) return;
        if (!VacRuntime.cloudProbesAllowed() || !VacRuntime.glowEnabled()) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) return;
        if (client.field_1724.method_7325() || client.field_1724.method_7337()) return;

        int glowCount = 0;
        try {
            for (class_1297 e : client.field_1687.method_18112()) {
                if (e == client.field_1724) continue;
                if (e instanceof class_1309 le && le.method_5851()) glowCount++;
            }
        } catch (Throwable ignored) {
            return;
        }

        // Ticks with fewer than 12 glowing entities add nothing, so scattered glow never builds
        // up.
        if (glowCount >= 12) {
            glowSamples += glowCount;
        }
        long now = System.currentTimeMillis();
        // The window sums all qualifying counts over about a second, e.g. 20 ticks of 12 give 240,
        // above the default 80.
        if (now - windowStartMs >= 1000L) {
            int perSecond = glowSamples;
            glowSamples = 0;
            windowStartMs = now;
            if (perSecond >= maxGlowPerSec) {
                maybeReport(perSecond);
            }
        }
    }

    private static void maybeReport(int value) {
        long now = System.currentTimeMillis();
        // Reports at most once every 5 s, even when several windows exceed the limit.
        if (now - lastReportMs < 5000L) return;
        lastReportMs = now;
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            // The chat message is queued on the client's executor.
            client.execute(() -> {
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(
                            "§c[VAC] 检测到疑似ESP/发光透视行为，请关闭相关外挂/Mod。"), false);
                }
            });
        }
        VacNetworking.sendEsp("glow", value, "glow_entities");
    }
}
