package com.selmetix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmetix.ui.vac.OfficialAuthority;

import gui.Buffers;
import gui.Session;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import stubhost.Host;

class SessionTest {
    static final String VAC = "com.selmetix.ui.net.VacNetworking";

    static String hmac(Object... fields) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex("00112233"), "HmacSHA256"));
        StringBuilder text = new StringBuilder();
        for (Object f : fields) text.append(text.length() == 0 ? "" : "|").append(f);
        return HexFormat.of().formatHex(mac.doFinal(text.toString().getBytes()));
    }

    boolean active(Game g) throws Exception {
        return (Boolean) g.call("gui.Session", "isActive");
    }

    @Test
    void helloCarriesTheLocalShaAndFingerprintAndStartsTheTrustCheck() throws Exception {
        Game g = new Game().play("join", "tick", "wait 300", "disconnect", "join", "tick");
        List<String> hellos = g.sent("selmetix:vac hello");
        assertEquals(2, hellos.size());
        String[] f = hellos.get(0).split(" ");
        assertEquals(List.of("1.1.0-r20260807y", "esp=1,freecam=1,meteor=1,glowstrip=1,auth=1,vacpack=1,sess=1,bind=1,vm=1",
                "1.1.0-r20260807y"), List.of(f[3], f[4], f[6]));
        assertTrue(f[5].matches("[0-9a-f]{64}") && f[7].matches("[0-9a-f]{64}"), hellos.get(0));
        assertEquals(hellos.get(0), hellos.get(1));
        assertTrue((Boolean) g.call("com.selmetix.ui.vac.OfficialAuthority", "isTrusted"));
    }

    @Test
    void sessMakesASessionAndBadOrClearedOnesLeaveNone() throws Exception {
        Game g = new Game().play("join", "tick", Game.SESS);
        assertTrue(active(g));
        g.play(Game.cfg(true, true, true, false, false, false, ""), Game.SESS.replace("l:now+600000", "l:now-1"));
        assertFalse(active(g));
        assertFalse((Boolean) g.get("com.selmetix.ui.vac.GlowEspProbe", "enabled"));
        g.play(Game.SESS.replace("x:00112233", "x:"));
        assertFalse(active(g));
        g.play(Game.SESS, "recv selmetix:vac s:sess_clear");
        assertFalse(active(g));
    }

    @Test
    void heartbeatIsSignedWithTheSessionKeyAndCountsUp() throws Exception {
        Game g = new Game().play(Game.TRUSTED).play("tick 40");
        List<String> beats = g.sent("selmetix:vac beat");
        assertEquals(1, beats.size());
        String[] f = beats.get(0).split(" ");
        ByteBuffer b = Game.tail(beats.get(0));
        long now = b.getLong();
        long ctr = b.getLong();
        assertEquals("SID", Game.str(b));
        assertEquals(hmac(f[3], f[4], now, ctr, Host.PLAYER_ID), Game.str(b));
        g.play("tick 400");
        assertTrue(Game.tail(g.sent("selmetix:vac beat").get(1)).getLong(8) > ctr);
        assertTrue(new Game().play("join", "tick", "wait 300", "tick 40").sent("selmetix:vac beat").isEmpty());
    }

    @Test
    void aBeatLateInTheSessionAsksForRotation() throws Exception {
        Game g = new Game().play("join", "tick", Game.SESS.replace("now-1000", "now-460000").replace("now+600000", "now+140000"),
                "wait 300", "tick 40");
        String beat = g.sent("selmetix:vac beat").get(0);
        assertTrue(g.lines.get(g.lines.indexOf(beat) + 1).startsWith("send selmetix:vac rotate_req "));
    }

    @Test
    void espReportsAreSignedAndNeedSessionAndTrust() throws Exception {
        Game g = new Game().play(Game.TRUSTED);
        g.call(VAC, "sendEsp", "storage", 70, "[[1,2,3]]");
        String esp = g.sent("selmetix:vac esp storage").get(0);
        ByteBuffer b = Game.tail(esp);
        assertEquals(70, b.getInt());
        assertEquals("[[1,2,3]]", Game.str(b));
        long now = b.getLong();
        long ctr = b.getLong();
        assertEquals("SID", Game.str(b));
        assertEquals(hmac("storage", 70, "[[1,2,3]]", now, ctr, Host.PLAYER_ID), Game.str(b));
        g.call("com.selmetix.ui.vac.OfficialAuthority", "reset");
        g.call(VAC, "sendEsp", "storage", 70, "[]");
        g.play("wait 300", "disconnect", "join", "tick", "wait 300", "recv selmetix:vac s:sess_clear");
        g.call(VAC, "sendEsp", "storage", 70, "[]");
        assertEquals(1, g.sent("selmetix:vac esp").size());
    }

    @Test
    void sessionWindowEdgesCounterAndOwnCopies() {
        long now = System.currentTimeMillis();
        byte[] sid = "S".getBytes();
        byte[] k = HexFormat.of().parseHex("00112233");
        byte[] none = new byte[0];
        assertFalse(Session.validate(sid, k, k, k, now - 9000, now, none));
        assertFalse(Session.validate(sid, k, k, k, now + 9000, now + 99000, none));
        assertFalse(Session.validate(sid, k, none, k, now - 9000, now + 9000, none));
        assertTrue(Session.validate(sid, k, k, k, now, now + 9000, none));
        UUID id = UUID.randomUUID();
        String sig = Session.sign("a", "b", 1L, 2L, id);
        Buffers.wipe(k);
        assertEquals(sig, Session.sign("a", "b", 1L, 2L, id));
        assertEquals(List.of(1L, 2L, 3L), List.of(Session.counter(), Session.counter(), Session.counter()));
        assertTrue(Session.validate(sid, sid, sid, sid, now, now + 9000, none));
        assertEquals(1L, Session.counter());
        Session.reset();
        assertEquals(List.of(false, "", ""), List.of(Session.isActive(), Session.token(), Session.sign("a", "b", 1L, 2L, id)));
    }

    @Test
    void trustIsDroppedWhenTheCodeSourceChanges() throws Exception {
        OfficialAuthority.ensureLocalShaPublic();
        OfficialAuthority.verifyAsync("1.20.1");
        for (int i = 0; i < 100 && !OfficialAuthority.isTrusted(); i++) Thread.sleep(50);
        assertTrue(OfficialAuthority.isTrusted() && OfficialAuthority.reassertLocalOnly());
        Path extra = Path.of(OfficialAuthority.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("changed.tmp");
        Files.writeString(extra, "x");
        try {
            assertFalse(OfficialAuthority.reassertLocalOnly());
            assertFalse(OfficialAuthority.isTrusted());
        } finally {
            Files.delete(extra);
        }
    }
}
