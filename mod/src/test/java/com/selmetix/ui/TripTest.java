package com.selmetix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TripTest {
    /** The runner in a child JVM with APPDATA at appData; the folder .vapeclient appears a second after the vac hello. */
    static List<String> child(String jvmArg, Path appData, String... script) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        if (jvmArg != null) cmd.add(jvmArg);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "stubhost.Runner"));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("APPDATA", appData.toString());
        Process p = pb.start();
        try (Writer w = p.outputWriter()) {
            w.write(String.join("\n", script));
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                lines.add(line);
                if (line.startsWith("send selmetix:vac hello") && jvmArg == null) {
                    Thread.sleep(1000);
                    Files.createDirectories(appData.resolve(".vapeclient"));
                }
            }
        }
        p.waitFor();
        return lines;
    }

    @Test
    void aDebuggerArgumentTripsTheGuardAndStopsTheClient() throws Exception {
        Path empty = Files.createTempDirectory("appdata");
        assertEquals("stop", child("-Xdebug", empty, "join", "tick 3").get(2));
        assertFalse(new Game().play("join", "tick 3", "wait 300", "tick 3").lines.contains("stop"));
    }

    @Test
    void aVapeFolderFoundByTheWatchdogIsReportedThenStops() throws Exception {
        Path appData = Files.createTempDirectory("appdata");
        List<String> lines = child(null, appData, "join", "tick", Game.SESS, "wait 300", "tick", "wait 6000", "tick 2");
        assertEquals("stop", lines.get(lines.size() - 1));
        String esp = lines.get(lines.size() - 2);
        assertTrue(esp.startsWith("send selmetix:vac esp meteor "), esp);
        assertTrue(PackTest.json(esp).startsWith("feature=vape,injector=1,cloud=1,detail=vape_home"), esp);
    }

    @Test
    void joinAndDisconnectDropTheLastConnectionsHud() throws Exception {
        String open = HudTest.open("L");
        Game queued = new Game().play("join", "tick", open, "disconnect", "join", "tick 2");
        assertFalse(queued.lines.contains("screen Sign in"));
        Game shown = new Game().play("join", "tick", open, "tick", "disconnect", "tick");
        assertEquals("screen none", shown.lines.get(shown.lines.size() - 1));
    }

    @Test
    void aTripKeepsTheFirstReasonTearsDownOnceAndGuardsForever() throws Exception {
        Game g = new Game().play(Game.TRUSTED);
        String ad = "com.selmetix.ui.vac.AntiDebug";
        g.call(ad, "trip", "vape_first");
        g.call(ad, "trip", "vape_second");
        assertEquals("vape_first", g.call(ad, "reason"));
        assertEquals(0, g.call(ad, "guardToken"));
        assertEquals(1, g.sent("selmetix:vac esp meteor").size());
        assertEquals(List.of(true, false, false), List.of(g.call("com.selmetix.ui.vac.MemShield", "isNuked"),
                g.call("gui.Session", "isActive"), g.call("com.selmetix.ui.vac.OfficialAuthority", "isTrusted")));
        g.play("tick 3");
        assertEquals(1, g.lines.stream().filter("stop"::equals).count());
    }
}
