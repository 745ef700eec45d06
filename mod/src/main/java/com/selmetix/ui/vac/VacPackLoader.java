package com.selmetix.ui.vac;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The detection pack: rules that name the other client's modules by probe feature, and its mod ids.
 * A {@code cfg} challenge loads it on a daemon thread; the client thread adopts it in {@link #tickRefresh()}.
 */
@Environment(EnvType.CLIENT)
public final class VacPackLoader {

    public record Rule(String feature, String module, String espType) {}

    private record Pack(List<Rule> rules, List<String> modIds) {}

    private static final String PACK = "/assets/guardianui/vacpack.txt";

    private static String challenge;
    /** Bumped by every load and reset, so a load that finishes after a reset is thrown away. */
    private static int generation;
    private static Pack loaded;
    private static volatile Pack active;

    private VacPackLoader() {}

    public static synchronized void applyChallengeAsync(String gameVersion, String challenge, String caps) {
        if (challenge.equals(VacPackLoader.challenge)) return;
        VacPackLoader.challenge = challenge;
        int gen = ++generation;
        Thread t = new Thread(() -> {
            Pack pack = read(Arrays.asList(caps.split(",")));
            synchronized (VacPackLoader.class) {
                if (gen == generation) loaded = pack;
            }
        }, "guardianui-vacpack");
        t.setDaemon(true);
        t.start();
    }

    /** Keeps the rules whose feature is one of caps, and every mod id. */
    private static Pack read(List<String> caps) {
        List<Rule> rules = new ArrayList<>();
        List<String> modIds = new ArrayList<>();
        try (InputStream in = VacPackLoader.class.getResourceAsStream(PACK);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.strip().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) continue;
                if (f.length == 3 && caps.contains(f[0])) rules.add(new Rule(f[0], f[1], f[2]));
                if (f.length == 1) modIds.add(f[0]);
            }
        } catch (Exception e) {
            return null;
        }
        return new Pack(List.copyOf(rules), List.copyOf(modIds));
    }

    /** Adopts a finished load; called on the client thread every tick. */
    public static synchronized void tickRefresh() {
        if (loaded != null) {
            active = loaded;
            loaded = null;
        }
    }

    public static boolean isReady() {
        return active != null;
    }

    public static List<Rule> rules() {
        Pack p = active;
        return p == null ? List.of() : p.rules();
    }

    public static List<String> cheatModIds() {
        Pack p = active;
        return p == null ? List.of() : p.modIds();
    }

    /** Drops the pack and any load under way. */
    public static synchronized void reset() {
        generation++;
        challenge = null;
        loaded = null;
        active = null;
    }
}
