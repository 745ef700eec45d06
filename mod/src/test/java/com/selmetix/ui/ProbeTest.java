package com.selmetix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProbeTest {
    static final String PROBES_ON = Game.cfg(true, true, true, false, false, false, "");

    static Game probing(String cfg, String... script) throws Exception {
        return new Game().play(Game.TRUSTED).play(cfg).play(script);
    }

    static String[] chests(int... xz) {
        String[] script = new String[xz.length];
        for (int i = 0; i < xz.length; i += 2) {
            script[i] = "chest " + xz[i] + " 64 " + xz[i + 1];
            script[i + 1] = "access " + xz[i] + " 64 " + xz[i + 1];
        }
        return script;
    }

    @Test
    void farStorageReadsAreReported() throws Exception {
        Game g = probing(PROBES_ON, chests(100, 0, 0, 100, -70, 0, 10, 0)).play("tick 20");
        List<String> esp = g.sent("selmetix:vac esp storage");
        assertEquals(1, esp.size());
        ByteBuffer b = Game.tail(esp.get(0));
        assertEquals(100, b.getInt());
        assertEquals("[[100,64,0],[0,64,100],[-70,64,0]]", Game.str(b));
    }

    @Test
    void aDetachedCameraIsResetAndReported() throws Exception {
        Game g = probing(PROBES_ON, "camera 0 0 6", "tick 60");
        List<String> tail = g.lines.subList(g.lines.size() - 5, g.lines.size());
        assertEquals(List.of("camera player", "perspective first", "velocity 0.0 0.0 0.0"), tail.subList(0, 3));
        assertTrue(tail.get(3).startsWith("chat §c[VAC]"));
        assertEquals(600, Game.tail(tail.get(4)).getInt());
        assertTrue(tail.get(4).startsWith("send selmetix:vac esp freecam "));
        Game exit = probing(Game.cfg(true, true, true, true, false, false, ""), "camera 0 0 6", "tick 61");
        assertEquals("stop", exit.lines.get(exit.lines.size() - 1));
        assertTrue(probing(PROBES_ON, "tick 60").sent("selmetix:vac esp").isEmpty());
    }

    @Test
    void manyGlowingEntitiesAreReported() throws Exception {
        Game g = probing(PROBES_ON, "entity glow 12", "tick 10", "wait 1100", "tick 2");
        assertEquals(1, g.sent("selmetix:vac esp glow").size());
        assertTrue(g.lines.get(g.lines.size() - 1).startsWith("chat §c[VAC]"));
        assertTrue(probing(PROBES_ON, "entity glow 11", "tick 10", "wait 1100", "tick 2").sent("selmetix:vac esp").isEmpty());
    }

    @Test
    void glowWithoutTheEffectIsStripped() throws Exception {
        Game g = probing(PROBES_ON, "entity glow 3", "entity effect 2", "tick 20", "glowing");
        assertEquals("glowing 2", g.lines.get(g.lines.size() - 1));
    }

    @Test
    void probesStaySilentWhenOffUntrustedOrCleared() throws Exception {
        String[] provoke = {"camera 0 0 6", "entity glow 12", "tick 10", "wait 1100", "tick 60"};
        Game off = probing(Game.cfg(false, false, false, false, false, false, ""), chests(100, 0, 0, 100, -70, 0)).play(provoke);
        Game untrusted = probing(PROBES_ON, chests(100, 0, 0, 100, -70, 0));
        untrusted.call("com.selmetix.ui.vac.OfficialAuthority", "reset");
        untrusted.play(provoke);
        Game cleared = probing(PROBES_ON, "recv selmetix:vac s:sess_clear").play(chests(100, 0, 0, 100, -70, 0)).play(provoke);
        for (Game g : List.of(off, untrusted, cleared)) assertEquals(List.of(), g.sent("selmetix:vac esp"));
    }

    @Test
    void storageDetectorRules() throws Exception {
        assertTrue(probing(PROBES_ON, chests(64, 0, 0, 64, -64, 0)).play("tick 20").sent("selmetix:vac esp").isEmpty());
        assertEquals(1, probing(PROBES_ON, chests(65, 0, 0, 65, -65, 0)).play("tick 20").sent("selmetix:vac esp").size());
        assertTrue(probing(PROBES_ON, chests(99, 0, 99, 0, 99, 0)).play("tick 20").sent("selmetix:vac esp").isEmpty());
        Game limited = probing(PROBES_ON, chests(100, 0, 0, 100, -70, 0)).play("tick 20").play(chests(100, 0, 0, 100, -70, 0));
        assertEquals(1, limited.play("tick 20").sent("selmetix:vac esp").size());
        Game reset = probing(PROBES_ON, chests(100, 0, 0, 100, -70, 0));
        reset.call("com.selmetix.ui.vac.StorageEspDetector", "reset");
        reset.call("com.selmetix.ui.vac.StorageEspDetector", "applyCfg", 64, true);
        assertTrue(reset.play("tick 20").sent("selmetix:vac esp").isEmpty());
    }
}
