package com.selmetix.ui.vac;

import com.selmetix.ui.net.VacNetworking;

import gui.TripCleanup;
import gui.TripFinisher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class AntiDebug {

    /**
     * Value that guard callers compare against; any other token, including the 0 written on trip,
     * means not safe.
     */
    public static final int TOKEN_SAFE = 1014665698;

    /**
     * Once set, it is never cleared in this class, so every guard returns 0 from then on.
     */
    private static volatile boolean tripped = false;
    private static volatile String reasonText = "";

    private static final AtomicBoolean watchdogStarted = new AtomicBoolean(false);
    private static volatile long watchdogBeatMs = 0L;
    /**
     * Reset to TOKEN_SAFE only after a full check passes, and forced to 0 by trip.
     */
    private static volatile int safeToken = TOKEN_SAFE;
    private static volatile long nextCheckMs = 0L;
    private static volatile int selfHash = 0;
    private static volatile boolean selfHashSet = false;
    private static volatile int selfSize = 0;
    private static volatile int companionHash = 0;
    private static volatile boolean companionHashSet = false;
    /**
     * Counts watchdog rounds so the costly process scan runs on every fourth one only.
     */
    private static volatile int periodicTicks = 0;

    private static final String[] DEBUG_PROCS = {
            "x64dbg", "x32dbg", "ollydbg", "ida64", "idaq", "ida.exe", "idag", "idaw",
            "cheatengine", "cheat engine", "ce-x64", "ce-x86",
            "processhacker", "process hacker", "httpdebugger",
            "scyllahide", "dnspy", "ilspy", "dotpeek",
            "jeb", "hsdb", "jdb.exe", "frida", "gdb.exe",
            "extremedumper", "megadumper",
            "vape", "vape4", "vapev4", "vapeclient", "vape.gg"
    };

    private static final String[] VAPE_LAUNCHER_TITLES = {
            "vape v4 launcher", "vape v4", "vape4/launcher", "already injected"
    };

    private AntiDebug() { }

    /**
     * Same result as guard(); both route through guardToken so the watchdog and quick checks
     * always apply.
     */
    public static boolean isSafe() { return guardToken() == TOKEN_SAFE; }

    public static void startWatchdog() {
        // compareAndSet makes a second call a no-op, so at most one watchdog thread ever runs.
        if (!watchdogStarted.compareAndSet(false, true)) return;
        // Seed the beat before the thread starts so guardToken does not see a stale or zero beat
        // during the first round.
        watchdogBeatMs = System.currentTimeMillis();
        nextCheckMs = 0L;
        Thread t = new Thread(() -> {
            while (!tripped) {
                try {
                    runPeriodicCheck();
                    // The beat is refreshed only after a round that did not throw; repeated
                    // failures let it age toward the 20 s limit.
                    watchdogBeatMs = System.currentTimeMillis();
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable ignored) {
                    try { Thread.sleep(2500); }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }, "gac-ui-ad-wd");
        // Daemon so the loop never holds the JVM open at exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public static boolean isTripped() { return tripped; }
    public static String reason() { return reasonText == null ? "" : reasonText; }
    public static boolean guard() { return guardToken() == TOKEN_SAFE; }

    /**
     * Returns 0 when tripped, otherwise the current safeToken; may trip as a side effect.
     */
    public static int guardToken() {
        if (tripped) return 0;
        if (watchdogStarted.get()) {
            // A watchdog that stopped beating counts as tampering.
            long b = watchdogBeatMs;
            // With 2.5 s sleeps, 20 s is about eight missed beats before the thread is judged
            // dead.
            if (b > 0 && (System.currentTimeMillis() - b) > 20000) {
                trip("watchdog_dead");
                return 0;
            }
        } else {
            // Without a watchdog, callers drive the checks themselves, throttled by nextCheckMs.
            if (System.currentTimeMillis() >= nextCheckMs) runQuickCheck();
        }
        return safeToken;
    }

    public static int pulse() { return guardToken(); }

    /**
     * Idempotent: only the first reason is kept and the teardown below runs once.
     */
    public static void trip(String why) {
        if (tripped) return;
        // Set before any teardown so re-entrant calls from the steps below return at once.
        tripped = true;
        reasonText = (why == null) ? "debugger" : why;
        safeToken = 0;
        try {
            String rl = reasonText.toLowerCase(Locale.ROOT);
            // Reasons from the vape probes and the launcher title scan match these substrings and
            // are also sent to the server.
            if (rl.contains("vape") || rl.contains("ghost") || rl.contains("injector")
                    || rl.contains("dbg_proc:vape") || rl.contains("already_injected")) {
                VacNetworking.sendEsp("meteor", 1, "feature=vape,injector=1,cloud=1,detail=" + reasonText);
            }
        } catch (Throwable ignored) { }
        // Each teardown step sits in its own try so a failure in one never skips the rest.
        try { MemShield.nuke(); } catch (Throwable ignored) { }
        try { TripCleanup.run(); } catch (Throwable ignored) { }
        try {
            VacPackLoader.reset();
            VacRuntime.reset();
            OfficialAuthority.reset();
        } catch (Throwable ignored) { }
        try { TripFinisher.run(); } catch (Throwable ignored) { }
    }

    private static void runQuickCheck() {
        if (tripped) { safeToken = 0; return; }
        if (!verifySelfIntegrity()) { trip("self_integrity"); return; }
        int code = runStaticProbes();
        // Probes set reasonText before returning non-zero; the "probe_" form is only a fallback.
        if (code != 0) { trip(reasonText.isEmpty() ? ("probe_" + code) : reasonText); return; }
        safeToken = TOKEN_SAFE;
        // Quick checks skip timing and process scans, so they are rescheduled every 2 s.
        nextCheckMs = System.currentTimeMillis() + 2000L;
    }

    private static void runPeriodicCheck() {
        if (tripped) { safeToken = 0; return; }
        if (!verifySelfIntegrity()) { trip("self_integrity"); return; }
        int code = runStaticProbes();
        // Checks run cheapest first and stop at the first non-zero code.
        if (code == 0) code = checkTiming();
        if (code == 0 && (++periodicTicks % 4) == 0) code = scanProcesses();
        if (code != 0) { trip(reasonText.isEmpty() ? ("probe_" + code) : reasonText); return; }
        safeToken = TOKEN_SAFE;
        nextCheckMs = System.currentTimeMillis() + 3000L;
    }

    /**
     * Returns the first non-zero probe code, or 0 when all pass; order decides which reason wins.
     */
    private static int runStaticProbes() {
        int r;
        if ((r = checkVapeHome()) != 0) return r;
        if ((r = checkJvmArguments()) != 0) return r;
        if ((r = checkEnvOptions()) != 0) return r;
        if ((r = checkDebugStacks()) != 0) return r;
        if ((r = checkJdiThread()) != 0) return r;
        return 0;
    }

    private static int checkVapeHome() {
        try {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                if (Files.isDirectory(Path.of(appData, ".vapeclient"))) {
                    reasonText = "vape_home";
                    return 10;
                }
            }
            String local = System.getenv("LOCALAPPDATA");
            if (local != null && !local.isBlank()) {
                if (Files.isDirectory(Path.of(local, ".vapeclient"))) {
                    reasonText = "vape_home_local";
                    return 10;
                }
            }
        } catch (Throwable ignored) { }
        return 0;
    }

    private static int checkJvmArguments() {
        try {
            List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
            // Every probe swallows errors and reports 0, so a failing probe never trips on its
            // own.
            if (args == null) return 0;
            for (String raw : args) {
                if (raw == null) continue;
                String a = raw.toLowerCase(Locale.ROOT);
                if (a.contains("jdwp")
                        || a.contains("-xdebug")
                        || a.contains("-xrunjdwp")
                        || a.contains("agentlib:jdwp")
                        || a.contains("suspend=y")
                        || (a.contains("agentpath:") && (a.contains("jdwp") || a.contains("debug")))
                        || (a.contains("server=y") && a.contains("transport="))) {
                    reasonText = "jdwp_args";
                    return 1;
                }
            }
        } catch (Throwable ignored) { }
        return 0;
    }

    private static int checkEnvOptions() {
        try {
            String[] keys = { "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS", "JAVA_OPTIONS" };
            for (String k : keys) {
                String v = System.getenv(k);
                if (v == null || v.isBlank()) continue;
                String a = v.toLowerCase(Locale.ROOT);
                if (a.contains("jdwp") || a.contains("-xdebug") || a.contains("xrunjdwp")
                        || a.contains("agentlib:jdwp") || a.contains("suspend=y")
                        || (a.contains("agentpath:") && (a.contains("jdwp") || a.contains("debug")))) {
                    reasonText = "dbg_env";
                    return 3;
                }
            }
        } catch (Throwable ignored) { }
        return 0;
    }

    /**
     * Trips on either a suspicious thread name or any frame from a JDI or Frida class.
     */
    private static int checkDebugStacks() {
        try {
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
                Thread t = e.getKey();
                if (t == null) continue;
                String name = t.getName() == null ? "" : t.getName().toLowerCase(Locale.ROOT);
                if (name.contains("jdwp") || name.contains("debugger") || name.equals("dt_socket")
                        || name.contains("jdi ") || name.contains("jdi-")
                        || name.contains("frida") || name.contains("gadget")) {
                    reasonText = "dbg_thread";
                    return 4;
                }
                StackTraceElement[] frames = e.getValue();
                if (frames == null) continue;
                for (StackTraceElement se : frames) {
                    if (se == null) continue;
                    String cls = se.getClassName() == null ? "" : se.getClassName().toLowerCase(Locale.ROOT);
                    if (cls.startsWith("com.sun.jdi.") || cls.contains("jdwp") || cls.startsWith("org.frida.")) {
                        reasonText = "dbg_stack";
                        return 5;
                    }
                }
            }
        } catch (Throwable ignored) { }
        return 0;
    }

    /**
     * A name hit alone is reported as jdwp_thread; if the JDI bootstrap class also loads, it
     * becomes jdi_live.
     */
    private static int checkJdiThread() {
        boolean hit = false;
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t == null || t.getName() == null) continue;
                String n = t.getName().toLowerCase(Locale.ROOT);
                if (n.contains("jdwp") || n.contains("jdi") || n.equals("dt_socket")) {
                    hit = true;
                    break;
                }
            }
        } catch (Throwable ignored) { }
        if (!hit) return 0;

        try {
            // initialize=false only tests that the class can be found, without running its static
            // setup.
            Class.forName("com.sun.jdi.Bootstrap", false, ClassLoader.getSystemClassLoader());
            reasonText = "jdi_live";
            return 6;
        } catch (Throwable ignored) { }

        reasonText = "jdwp_thread";
        return 7;
    }

    // A stepping debugger makes this short busy loop take far longer than normal.
    private static int checkTiming() {
        try {
            long sink = 0L;
            // Five timed runs of the same loop; the median resists a single slow run from GC or
            // scheduling.
            long[] samples = new long[5];
            for (int k = 0; k < samples.length; k++) {
                long t0 = System.nanoTime();
                for (int i = 0; i < 80000; i++) sink += (i ^ k);
                samples[k] = System.nanoTime() - t0;
            }
            // Reads sink so the JIT cannot drop the loop as dead code.
            if (sink == Long.MIN_VALUE) return 0;
            Arrays.sort(samples);
            long median = samples[samples.length / 2];
            // Median above 120 ms, e.g. samples of 1, 1, 130, 140, 150 ms sort to a median of 130
            // ms and trip.
            if (median > 120_000_000L) {
                reasonText = "timing";
                return 8;
            }
        } catch (Throwable ignored) { }
        return 0;
    }

    private static int scanProcesses() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Process p = null;
        try {
            if (os.contains("win")) {
                // CSV verbose output includes window titles, which the launcher title match relies
                // on.
                p = new ProcessBuilder("cmd.exe", "/c", "tasklist /v /fo csv /nh")
                        .redirectErrorStream(true).start();
            } else {
                p = new ProcessBuilder("sh", "-c", "ps -A -o comm=,args=")
                        .redirectErrorStream(true).start();
            }
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String low = line.toLowerCase(Locale.ROOT);
                    // Matching is substring on the whole lowercased line, so a name anywhere in
                    // the path, args or title counts.
                    for (String proc : DEBUG_PROCS) {
                        if (low.contains(proc)) {
                            // Spaces become underscores to keep the reason a single token.
                            reasonText = "dbg_proc:" + proc.replace(' ', '_');
                            return 9;
                        }
                    }
                    for (String t : VAPE_LAUNCHER_TITLES) {
                        if (low.contains(t)) {
                            reasonText = "vape_win:" + t.replace(' ', '_');
                            return 11;
                        }
                    }
                }
            }
            // Only reached when nothing matched; a match returns first and the process is left
            // running.
            p.destroyForcibly();
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static volatile long nextSelfCheckMs = 0L;

    private static boolean verifySelfIntegrity() {
        try {
            long now = System.currentTimeMillis();
            // Integrity hashing is throttled to once per 5 s once both baselines exist.
            if (selfHashSet && companionHashSet && now < nextSelfCheckMs) return true;
            nextSelfCheckMs = now + 5000L;
            if (!selfHashSet) {
                // The first hash seen becomes the baseline; later reads are compared against it.
                selfHash = hashSelf();
                selfHashSet = true;
            }
            int currentHash = hashSelf();
            // An unreadable class file gives 0 and is treated as passing.
            if (currentHash == 0 || selfHash == 0) return true;
            if (currentHash != selfHash) {
                reasonText = "self_mutated";
                return false;
            }
            // A class file under 900 bytes is taken as a stub in place of the real class.
            if (selfSize > 0 && selfSize < 900) {
                reasonText = "self_stub";
                return false;
            }
            return verifyCompanions();
        } catch (Throwable t) {
            return true;
        }
    }

    private static final String[] COMPANION_CLASS_PATHS = {
            "com/selmetix/ui/vac/VacSignVm.class",
            "com/selmetix/ui/vac/VacSession.class",
            "com/selmetix/ui/vac/OfficialAuthority.class"
    };

    /**
     * The first successful hash is stored as the baseline; 0 passes, a negative value fails.
     */
    private static boolean verifyCompanions() {
        try {
            int currentHash = hashCompanions();
            if (currentHash == 0) return true;
            if (currentHash < 0) return false;
            if (!companionHashSet) {
                companionHash = currentHash;
                companionHashSet = true;
                return true;
            }
            if (currentHash != companionHash) {
                reasonText = "companion_mutated";
                return false;
            }
        } catch (Throwable ignored) { }
        return true;
    }

    private static int hashCompanions() {
        // Missing files are skipped, so the combined hash covers only the companions that could be
        // read.
        int h = 1;
        ClassLoader cl = AntiDebug.class.getClassLoader();
        for (String p : COMPANION_CLASS_PATHS) {
            try {
                try (InputStream in = cl.getResourceAsStream(p)) {
                    if (in == null) continue;
                    byte[] bytes = in.readAllBytes();
                    // A companion under 200 bytes returns -1 at once, ending the loop.
                    if (bytes.length < 200) {
                        reasonText = "companion_stub";
                        return -1;
                    }
                    h = 31 * h + hashBytes(bytes);
                }
            } catch (Throwable ignored) { }
        }
        return h;
    }

    private static int hashSelf() {
        try {
            String p = AntiDebug.class.getName().replace('.', '/') + ".class";
            try (InputStream in = AntiDebug.class.getClassLoader().getResourceAsStream(p)) {
                if (in == null) { selfSize = 0; return 0; }
                byte[] bytes = in.readAllBytes();
                return hashAndRecordSize(bytes);
            }
        } catch (Throwable t) {
            selfSize = 0;
            return 0;
        }
    }

    /**
     * Records the byte count for the stub-size check in verifySelfIntegrity.
     */
    private static int hashAndRecordSize(byte[] bytes) {
        selfSize = bytes == null ? 0 : bytes.length;
        return hashBytes(bytes);
    }

    private static int hashBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return 0;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dg = md.digest(bytes);
            int out = 0;
            // Packs the first four digest bytes big-endian into an int.
            for (int i = 0; i < 4; i++) out = (out << 8) | (dg[i] & 0xFF);
            // 0 is reserved for "could not read", so a real digest that maps to 0 becomes 1.
            return out == 0 ? 1 : out;
        } catch (Throwable t) {
            // Falls back to a plain 31-multiplier hash if SHA-256 is not available.
            int h = 1;
            for (byte b : bytes) h = 31 * h + (b & 0xFF);
            return h;
        }
    }
}
