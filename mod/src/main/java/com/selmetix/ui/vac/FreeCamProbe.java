package com.selmetix.ui.vac;

import com.selmetix.ui.net.VacNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class FreeCamProbe {
    private FreeCamProbe() {}

    private static boolean enabled = false;
    private static boolean exitOnDetect = false;
    private static int tickCounter = 0;
    private static int suspiciousChecks = 0;
    private static long lastReportMs = 0L;

    public static void applyCfg(boolean cfgEnable, boolean cfgExit) {
        enabled = cfgEnable;
        exitOnDetect = cfgExit;
    }

    public static void reset() {
        enabled = false;
        exitOnDetect = false;
        tickCounter = 0;
        suspiciousChecks = 0;
    }

    /**
     * Runs the check about once every 20 calls, and only when both the config flag and runtime
     * permission allow it.
     */
    public static void tick() {
        if (!enabled) return;
        if (!VacRuntime.cloudProbesAllowed() || !VacRuntime.freecamEnabled()) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1493()) return;
        if (++tickCounter < 20) return;
        tickCounter = 0;
        try {
            checkFreeCam(client);
        } catch (Throwable ignored) { }
    }

    private static void checkFreeCam(class_310 client) {
        // The check needs both a player and a world; without them it is skipped.
        if (client.field_1724 == null || client.field_1687 == null) return;
        class_746 player = client.field_1724;
        class_1297 camera = client.method_1560();
        // A null camera is treated as the player, giving a distance of 0.
        if (camera == null) camera = player;

        // Spectators and dead players may detach the view, so their streak is cleared.
        if (player.method_7325() || !player.method_5805()) {
            suspiciousChecks = 0;
            return;
        }
        double dist = camera.method_19538().method_1022(player.method_19538());

        boolean abnormalPerspective = client.field_1690.method_31044() == class_5498.field_26664
                && camera != player;
        // More than 0.1 blocks between camera and player counts, as does a detached view in this
        // perspective.
        boolean suspicious = dist > 0.1 || abnormalPerspective;
        if (!player.method_7337() && !player.method_7325()
                && !player.method_31549().field_7479
                && dist > 4.0) {
            suspicious = true;
        }
        if (!suspicious) {
            suspiciousChecks = 0;
            return;
        }
        suspiciousChecks++;
        // Acts only after three suspicious checks in a row, about 60 calls; one clean check resets
        // the count.
        if (suspiciousChecks < 3) return;
        suspiciousChecks = 0;

        client.method_1504(player);
        client.field_1690.method_31043(class_5498.field_26664);
        if (!player.method_7337() && !player.method_7325()) {
            // Keeps vertical velocity and zeroes horizontal motion, skipped for the player states
            // tested here.
            player.method_18800(0.0, player.method_18798().field_1351, 0.0);
        }
        player.method_7353(class_2561.method_43470(
                "§c[VAC] 检测到 FreeCam/视角外挂，已重置视角。"), false);
        maybeReport(dist);

        if (exitOnDetect) {
            // Queued on the client's executor rather than run inside this tick.
            client.execute(client::method_1592);
        }
    }

    private static void maybeReport(double dist) {
        long now = System.currentTimeMillis();
        // Reports at most once every 4 s; the distance is sent in hundredths, e.g. 5.234 becomes
        // 523.
        if (now - lastReportMs < 4000L) return;
        lastReportMs = now;
        VacNetworking.sendEsp("freecam", (int) Math.round(dist * 100.0),
                String.format("dist=%.2f", dist));
    }
}
