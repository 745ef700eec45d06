package com.selmetix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmetix.ui.vac.VacPackLoader;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class PackTest {
    static final String RT = "com.selmetix.ui.vac.VacRuntime";

    static String json(String espLine) {
        ByteBuffer b = Game.tail(espLine);
        b.getInt();
        return Game.str(b);
    }

    @Test
    void cfgSwitchesTheProbesAndLoadsThePackForTheEnabledCaps() throws Exception {
        Game g = new Game().play(Game.TRUSTED).play(Game.cfg(true, true, true, true, false, false, "CH"), "wait 300", "tick");
        for (String flag : List.of("storageEnabled", "glowEnabled", "freecamEnabled", "fullbrightEnabled")) {
            assertTrue((Boolean) g.call(RT, flag), flag);
        }
        assertFalse((Boolean) g.call(RT, "meteorEnabled"));
        assertEquals(64, g.get("com.selmetix.ui.vac.StorageEspDetector", "scanDistance"));
        assertTrue((Boolean) g.get("com.selmetix.ui.vac.FreeCamProbe", "exitOnDetect"));
        assertEquals(List.of("storage", "glow", "freecam", "fullbright"),
                ((List<?>) g.call("com.selmetix.ui.vac.VacPackLoader", "rules")).stream()
                        .map(r -> r.toString().replaceAll(".*feature=(\\w+),.*", "$1")).toList());
        Game blank = new Game().play(Game.TRUSTED).play(Game.cfg(true, true, true, false, true, true, ""), "wait 300", "tick");
        assertFalse((Boolean) blank.call("com.selmetix.ui.vac.VacPackLoader", "isReady"));
    }

    @Test
    void theOtherClientsModIsReportedOnce() throws Exception {
        Game g = new Game().play(Game.TRUSTED).play(Game.cfg(false, false, false, false, true, false, "CH"), "mod meteor-client",
                "wait 300", "tick 60");
        List<String> esp = g.sent("selmetix:vac esp");
        assertEquals(1, esp.size());
        assertTrue(esp.get(0).startsWith("send selmetix:vac esp meteor "));
        assertEquals("mod=meteor-client,feature=meteor,cloud=1", json(esp.get(0)));
        assertEquals(1, g.play("tick 60").sent("selmetix:vac esp").size());
    }

    @Test
    void activeModulesOfEnabledFeaturesAreReportedEveryFourSecondsAtMost() throws Exception {
        Game g = new Game().play(Game.TRUSTED).play(Game.cfg(true, false, false, false, false, false, "CH"),
                "module storage-esp on", "module xray on", "module fullbright off", "wait 300", "tick 80");
        List<String> esp = g.sent("selmetix:vac esp");
        assertEquals(1, esp.size());
        assertTrue(esp.get(0).startsWith("send selmetix:vac esp storage "));
        assertEquals("module=storage-esp,feature=storage,meteor=1,cloud=1", json(esp.get(0)));
    }

    @Test
    void packKeepsTheCapsRulesLoadsAChallengeOnceAndDropsALoadOnReset() throws Exception {
        VacPackLoader.reset();
        VacPackLoader.applyChallengeAsync("1.20.1", "c1", "glow,meteor");
        VacPackLoader.reset();
        Thread.sleep(300);
        VacPackLoader.tickRefresh();
        assertFalse(VacPackLoader.isReady());
        VacPackLoader.applyChallengeAsync("1.20.1", "c1", "glow,meteor");
        Thread.sleep(300);
        VacPackLoader.tickRefresh();
        VacPackLoader.applyChallengeAsync("1.20.1", "c1", "storage");
        Thread.sleep(300);
        VacPackLoader.tickRefresh();
        assertEquals(List.of(new VacPackLoader.Rule("glow", "esp", "glow")), VacPackLoader.rules());
        assertEquals(List.of("meteor-client"), VacPackLoader.cheatModIds());
    }
}
