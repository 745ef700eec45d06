package com.selmetix.ui.vac;

import com.selmetix.ui.net.VacNetworking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Judges the block-entity reads that the mixin hands on: storage read beyond the scan distance is
 * what a storage ESP does. Reports every 20 ticks at most once every 5 s.
 */
@Environment(EnvType.CLIENT)
public final class StorageEspDetector {
    private static boolean enabled;
    private static int scanDistance = 64;
    private static int tickCounter;
    private static long lastReportMs;
    /** Far storage positions read since the last check, with their distance. */
    private static final Map<class_2338, Double> far = new LinkedHashMap<>();

    private StorageEspDetector() {}

    public static synchronized void applyCfg(int distance, boolean on) {
        scanDistance = distance;
        enabled = on;
    }

    public static synchronized void reset() {
        enabled = false;
        tickCounter = 0;
        far.clear();
    }

    /** Called at the return of every getBlockEntity, so it stays cheap. */
    public static synchronized void onBlockEntityAccess(class_2338 pos, class_2586 blockEntity) {
        if (!enabled || !(blockEntity instanceof class_1263)) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        class_243 p = client.field_1724.method_19538();
        double dist = Math.sqrt(Math.pow(pos.method_10263() - p.field_1352, 2)
                + Math.pow(pos.method_10264() - p.field_1351, 2) + Math.pow(pos.method_10260() - p.field_1350, 2));
        if (dist > scanDistance) far.put(pos, dist);
    }

    public static void onClientTick() {
        List<Map.Entry<class_2338, Double>> seen;
        synchronized (StorageEspDetector.class) {
            if (++tickCounter < 20) return;
            tickCounter = 0;
            seen = new ArrayList<>(far.entrySet());
            far.clear();
        }
        if (!VacRuntime.cloudProbesAllowed() || !VacRuntime.storageEnabled() || seen.size() < 3) return;
        long now = System.currentTimeMillis();
        if (now - lastReportMs < 5000L) return;
        lastReportMs = now;
        double max = 0;
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (int i = 0; i < seen.size(); i++) {
            class_2338 pos = seen.get(i).getKey();
            max = Math.max(max, seen.get(i).getValue());
            if (i < 16) json.add("[" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + "]");
        }
        VacNetworking.sendEsp("storage", (int) max, json.toString());
    }
}
