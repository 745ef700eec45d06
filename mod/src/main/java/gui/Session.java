package gui;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.StringJoiner;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The server's session material, kept between {@code sess} packets; signs the vac reports. */
@Environment(EnvType.CLIENT)
public final class Session {
    private static byte[] sid;
    private static byte[] sk;
    private static byte[] vk;
    private static byte[] ek;
    private static long iat;
    private static long exp;
    private static long ctr;

    private Session() {}

    /**
     * Keeps copies of the material when sid and the three keys are non-empty and now lies in
     * [iat, exp); the caller wipes its own arrays afterwards.
     */
    public static synchronized boolean validate(byte[] sid, byte[] sk, byte[] vk, byte[] ek,
                                                long iat, long exp, byte[] jti) {
        long now = System.currentTimeMillis();
        if (empty(sid) || empty(sk) || empty(vk) || empty(ek) || now < iat || now >= exp) return false;
        reset();
        Session.sid = sid.clone();
        Session.sk = sk.clone();
        Session.vk = vk.clone();
        Session.ek = ek.clone();
        Session.iat = iat;
        Session.exp = exp;
        return true;
    }

    private static boolean empty(byte[] b) {
        return b == null || b.length == 0;
    }

    public static synchronized boolean isActive() {
        return sk != null && System.currentTimeMillis() < exp;
    }

    public static synchronized String token() {
        return sid == null ? "" : new String(sid, StandardCharsets.UTF_8);
    }

    /** The next number of the session's message counter, from 1. */
    public static synchronized long counter() {
        return ++ctr;
    }

    public static String sign(String sha, String proto, long nowMs, long ctr, UUID uuid) {
        return hmac(sha, proto, nowMs, ctr, uuid);
    }

    public static String sign(String type, int maxDistance, String json, long nowMs, long ctr, UUID uuid) {
        return hmac(type, maxDistance, json, nowMs, ctr, uuid);
    }

    /** HMAC-SHA256 with the session key over the fields joined with '|', hex; "" without a session. */
    private static synchronized String hmac(Object... fields) {
        if (!isActive()) return "";
        StringJoiner text = new StringJoiner("|");
        for (Object f : fields) text.add(String.valueOf(f));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sk, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** True once an active session has used three quarters of its lifetime. */
    public static synchronized boolean needsRotate() {
        return isActive() && System.currentTimeMillis() - iat >= (exp - iat) * 3 / 4;
    }

    public static synchronized void reset() {
        Buffers.wipe(sid);
        Buffers.wipe(sk);
        Buffers.wipe(vk);
        Buffers.wipe(ek);
        sid = sk = vk = ek = null;
        iat = exp = ctr = 0L;
    }
}
