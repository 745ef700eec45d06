/*
 * Holds six client-side feature flags set by applyCfg and, on each client tick, reports through
 * VacNetworking when those features appear to be in use. tick passes through the AntiDebug,
 * OfficialAuthority and MemShield gates and then a tick countdown. It sends one "meteor" report
 * once a matching mod id is found, with no repeat until reset. It also sends per-module reports
 * for VacPackLoader rules whose feature flag is on and whose module, looked up by reflection, is
 * active. Reflection handles are resolved once and cached in static fields, while reset clears
 * flags, throttles and the loader state.
 */
package com.selmetix.ui.vac;

import com.selmetix.ui.net.VacNetworking;

import gui.ClientGate;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

@Environment(EnvType.CLIENT)
public final class VacRuntime {

    private static boolean storage;
    private static boolean glow;
    private static boolean freecam;
    private static boolean xray;
    private static boolean meteor;
    private static boolean fullbright;

    /**
     * Ticks left before the next probe pass: the first pass waits 40 counted ticks, and later
     * passes wait 20.
     */
    private static int tickCountdown = 40;
    /**
     * Time of the last report for each module name, used by the 4-second throttle in tick.
     */
    private static final Map<String, Long> lastSentMillis = new HashMap<>();
    private static boolean meteorSent;

    private static Class<?> modulesClass;
    private static Method getAllMethod;
    private static Method getByNameMethod;
    private static Method isActiveMethod;
    /**
     * initAttempted makes the reflection lookup run only once; reset does not clear these two
     * fields, so a failed lookup is not retried.
     */
    private static boolean initAttempted;
    private static boolean initOk;

    private VacRuntime() {
    }

    public static void applyCfg(boolean storageOn, boolean glowOn, boolean freecamOn,
                                boolean xrayOn, boolean meteorOn, boolean fullbrightOn) {
        storage = storageOn;
        glow = glowOn;
        freecam = freecamOn;
        xray = xrayOn;
        meteor = meteorOn;
        fullbright = fullbrightOn;
    }

    public static void reset() {
        tickCountdown = 40;
        lastSentMillis.clear();
        meteorSent = false;
        storage = false;
        glow = false;
        freecam = false;
        xray = false;
        meteor = false;
        fullbright = false;
        VacPackLoader.reset();
    }

    /**
     * All four checks must hold; packProbesAllowed adds the requirement that the rule pack is
     * ready.
     */
    public static boolean cloudProbesAllowed() {
        return OfficialAuthority.isTrusted()
                && ClientGate.isOpen()
                && !MemShield.isNuked()
                && AntiDebug.guardToken() == AntiDebug.TOKEN_SAFE;
    }

    public static boolean packProbesAllowed() {
        return cloudProbesAllowed() && VacPackLoader.isReady();
    }

    public static boolean storageEnabled() {
        return storage;
    }

    public static boolean glowEnabled() {
        return glow;
    }

    public static boolean freecamEnabled() {
        return freecam;
    }

    public static boolean xrayEnabled() {
        return xray;
    }

    public static boolean meteorEnabled() {
        return meteor;
    }

    public static boolean fullbrightEnabled() {
        return fullbright;
    }

    public static void tick() {
        if (AntiDebug.guardToken() != AntiDebug.TOKEN_SAFE) {
            return;
        }
        // The watchdog and pack refresh run before the trust and nuke checks, so they keep running
        // even when no probe will be sent.
        AntiDebug.startWatchdog();
        VacPackLoader.tickRefresh();
        if (!OfficialAuthority.isTrusted()) {
            return;
        }
        if (MemShield.isNuked()) {
            return;
        }
        if (!storage && !glow && !freecam && !xray && !meteor && !fullbright) {
            return;
        }
        // Only ticks with a flag on are counted: from 40 the decrement reaches 0 on the 40th such
        // tick, which runs a pass and reloads 20.
        if (--tickCountdown > 0) {
            return;
        }
        tickCountdown = 20;
        // meteorSent is set only when an id is found, so the mod search repeats on every pass
        // until one turns up.
        if (meteor && !meteorSent && packProbesAllowed()) {
            String modId = findMeteorModId();
            if (modId != null) {
                meteorSent = true;
                VacNetworking.sendEsp("meteor", 1, "mod=" + modId + ",feature=meteor,cloud=1");
            }
        }
        // The meteor flag alone does not drive the module loop; at least one of the other five
        // flags must be on.
        if (!storage && !glow && !freecam && !xray && !fullbright) {
            return;
        }
        if (!packProbesAllowed()) {
            return;
        }
        if (!initReflection()) {
            return;
        }
        try {
            // Static call with no receiver that returns the module registry, which getByNameMethod
            // then queries by name.
            Object modules = getAllMethod.invoke(null);
            if (modules == null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (VacPackLoader.Rule r : VacPackLoader.rules()) {
                String feat = r.feature();
                String modName = r.module();
                String espType = r.espType();
                if (!isFeatureEnabled(feat)) {
                    continue;
                }
                Object mod = getByNameMethod.invoke(modules, modName);
                if (mod == null) {
                    continue;
                }
                Boolean active = (Boolean) isActiveMethod.invoke(mod);
                if (active == null || !active) {
                    continue;
                }
                // no more than one report per module every 4 seconds
                Long last = lastSentMillis.get(modName);
                // Example: a report at 10000 ms blocks the same module at 13500 ms (3500 < 4000),
                // but not at 14000 ms. Rules sharing a module name share one window.
                if (last != null && now - last < 4000L) {
                    continue;
                }
                lastSentMillis.put(modName, now);
                VacNetworking.sendEsp(espType, 1, "module=" + modName + ",feature=" + feat
                        + ",meteor=1,cloud=1");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps the five rule feature keys to their flags; "meteor", null and unknown keys count as
     * disabled.
     */
    private static boolean isFeatureEnabled(String feat) {
        if (feat == null) {
            return false;
        }
        switch (feat) {
            case "storage":
                return storage;
            case "glow":
                return glow;
            case "freecam":
                return freecam;
            case "xray":
                return xray;
            case "fullbright":
                return fullbright;
            default:
                return false;
        }
    }

    /**
     * Tries the loader-supplied ids in order first, then scans all loaded mods for an id
     * containing "meteor" but not "guardian", ignoring case; returns null on no match or any
     * error.
     */
    private static String findMeteorModId() {
        try {
            FabricLoader loader = FabricLoader.getInstance();
            for (String id : VacPackLoader.cheatModIds()) {
                if (loader.isModLoaded(id)) {
                    return id;
                }
            }
            for (ModContainer mod : loader.getAllMods()) {
                String id = mod.getMetadata().getId();
                if (id == null) {
                    continue;
                }
                String low = id.toLowerCase();
                if (low.contains("meteor") && !low.contains("guardian")) {
                    return id;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean initReflection() {
        if (initAttempted) {
            return initOk;
        }
        initAttempted = true;
        try {
            modulesClass = Class.forName("meteordevelopment.meteorclient.systems.modules.Modules");
            getAllMethod = modulesClass.getMethod("get");
            getByNameMethod = modulesClass.getMethod("get", String.class);
            Class<?> moduleClass = Class.forName("meteordevelopment.meteorclient.systems.modules.Module");
            isActiveMethod = moduleClass.getMethod("isActive");
            initOk = true;
        } catch (Throwable ignored) {
            initOk = false;
        }
        return initOk;
    }
}
