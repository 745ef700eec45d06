/*
 * Handles the client side of a server plugin channel that drives a signed session and a set of
 * client probes. Each incoming packet starts with an action string: warn prints a chat line,
 * sess_clear and a failed sess reset Session, VacRuntime and every probe class, and cfg pushes
 * enables into the probes and VacRuntime and may start a pack-loader challenge. Outgoing messages
 * share one layout of an action string followed by fields, and beat and esp add a timestamp,
 * Session.counter(), Session.token() and a Session.sign result. sendHello resets the session, and
 * beat, rotate_req and esp send nothing while Session.isActive() is false.
 */
package com.selmetix.ui.net;

import com.selmetix.ui.vac.FreeCamProbe;
import com.selmetix.ui.vac.GlowEspProbe;
import com.selmetix.ui.vac.GlowStripProbe;
import com.selmetix.ui.vac.OfficialAuthority;
import com.selmetix.ui.vac.StorageEspDetector;
import com.selmetix.ui.vac.VacPackLoader;
import com.selmetix.ui.vac.VacRuntime;

import gui.Buffers;
import gui.Fingerprint;
import gui.Session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_155;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Client handler for the {@code selmetix:vac} channel.
 * <ul>
 *   <li>{@code "warn"} — a notice from the server, rendered as a colored
 *       in-game chat line.</li>
 *   <li>{@code "sess_clear"} — drops the session and resets all probes.</li>
 *   <li>{@code "sess"} — session material; if it does not validate, the
 *       session and all probes are reset.</li>
 *   <li>{@code "cfg"} — the ESP scan distance and the probe enables, plus an
 *       optional challenge for the pack loader.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class VacNetworking {

    public static final class_2960 CHANNEL_ID = new class_2960("selmetix", "vac");

    private VacNetworking() {}

    public static void register() {
        // Only the warn branch defers its work with client.execute; the other branches call
        // Session and the probe classes directly inside this receiver callback.
        ClientPlayNetworking.registerGlobalReceiver(CHANNEL_ID, (client, handler, buf, responseSender) -> {
            // The match is case-insensitive, and an action matching none of the four names is
            // ignored.
            String action = readString(buf);
            if ("warn".equalsIgnoreCase(action)) {
                String message = readString(buf);
                // Hop to the render thread before touching MC chat rendering.
                client.execute(() -> {
                    // With no player the message is dropped rather than kept for later.
                    if (client.field_1724 == null) return;
                    // Translate &-color codes to the § codes Minecraft actually
                    // renders, and strip NUL characters.
                    String text = message == null ? ""
                        : message.replace('&', '§').replace("\0", "");
                    client.field_1724.method_7353(
                        class_2561.method_43470(text), false);
                });
            } else if ("sess_clear".equalsIgnoreCase(action)) {
                // Resets the session first, then each probe, in the same order as the
                // failed-validation path below; keep the two lists in step when adding a probe.
                Session.reset();
                VacRuntime.reset();
                StorageEspDetector.reset();
                FreeCamProbe.reset();
                GlowStripProbe.reset();
                GlowEspProbe.reset();
            } else if ("sess".equalsIgnoreCase(action)) {
                // Fields are read in a fixed order: sid string, three length-prefixed byte arrays,
                // iat and exp longs, an int, then an optional jti string; each trailing field
                // falls back to 0 or an empty array once the buffer is exhausted, so shorter
                // packets still parse.
                byte[] sid = readString(buf).getBytes(StandardCharsets.UTF_8);
                byte[] sk = readByteArray(buf);
                byte[] vk = readByteArray(buf);
                byte[] ek = readByteArray(buf);
                long iat = buf.isReadable() ? buf.readLong() : 0L;
                long exp = buf.isReadable() ? buf.readLong() : 0L;
                // This int is read only to advance the reader to the jti string; its value is not
                // used.
                if (buf.isReadable()) buf.readInt();
                byte[] jtiBytes = buf.isReadable() ? readString(buf).getBytes(StandardCharsets.UTF_8) : new byte[0];
                boolean ok = Session.validate(
                    sid, sk, vk, ek, iat, exp, jtiBytes);
                // The arrays are wiped right after validation whatever its result, so anything
                // Session.validate keeps must be its own copy.
                Buffers.wipe(sk);
                Buffers.wipe(vk);
                Buffers.wipe(ek);
                Buffers.wipe(jtiBytes);
                Buffers.wipe(sid);
                // A session that fails validation leaves nothing armed: the session and every
                // probe are reset exactly as for sess_clear.
                if (!ok) {
                    Session.reset();
                    VacRuntime.reset();
                    StorageEspDetector.reset();
                    FreeCamProbe.reset();
                    GlowStripProbe.reset();
                    GlowEspProbe.reset();
                }
            } else if ("cfg".equalsIgnoreCase(action)) {
                // The scan distance and the two enables are read without an isReadable guard,
                // while every later field is optional and defaults to false or empty; the read
                // order must match the server's write order exactly.
                int scanDistance = buf.readInt();
                boolean storageEnabled = buf.readBoolean();
                boolean glowEnabled = buf.readBoolean();
                StorageEspDetector.applyCfg(scanDistance, storageEnabled);
                // One glow flag drives both GlowEspProbe and GlowStripProbe.
                GlowEspProbe.applyCfg(glowEnabled);
                GlowStripProbe.applyCfg(glowEnabled);
                // The second FreeCamProbe argument is read inline right after freecamEnabled, and
                // the && short-circuit reads no byte once the buffer is empty.
                boolean freecamEnabled = buf.isReadable() && buf.readBoolean();
                FreeCamProbe.applyCfg(
                    freecamEnabled, buf.isReadable() && buf.readBoolean());
                boolean meteorFeedEnabled = buf.isReadable() && buf.readBoolean();
                boolean xrayFeedEnabled = buf.isReadable() && buf.readBoolean();
                // The challenge sits between the xray flag and the fullbright flag, so moving this
                // read changes which byte fullbright is taken from.
                String challenge = buf.isReadable() ? readString(buf) : "";
                boolean fullBrightEnabled = buf.isReadable() && buf.readBoolean();
                VacRuntime.applyCfg(
                    storageEnabled, glowEnabled, freecamEnabled, xrayFeedEnabled,
                    meteorFeedEnabled, fullBrightEnabled);
                // Builds a comma-separated list in a fixed order; with storage and xray on and the
                // rest off, it becomes "storage" and then "storage,xray".
                String caps = "";
                if (storageEnabled) caps = appendCap(caps, "storage");
                if (glowEnabled) caps = appendCap(caps, "glow");
                if (freecamEnabled) caps = appendCap(caps, "freecam");
                if (xrayFeedEnabled) caps = appendCap(caps, "xray");
                if (meteorFeedEnabled) caps = appendCap(caps, "meteor");
                if (fullBrightEnabled) caps = appendCap(caps, "fullbright");
                // The pack loader runs only when a non-blank challenge was sent, and caps tells it
                // which features this config enabled.
                if (challenge != null && !challenge.isBlank()) {
                    VacPackLoader.applyChallengeAsync(
                        gameVersion(), challenge, caps);
                }
            }
        });
    }

    /**
     * Adds a comma only when the list already holds an entry, so it never starts with a separator.
     */
    private static String appendCap(String caps, String cap) {
        return caps.isEmpty() ? cap : caps + "," + cap;
    }

    private static String gameVersion() {
        try {
            // Any failure here, Errors included since Throwable is caught, falls back to a fixed
            // version string.
            return class_155.method_16673().method_48019();
        } catch (Throwable t) {
            return "1.20.1";
        }
    }

    public static boolean canSend() {
        return ClientPlayNetworking.canSend(CHANNEL_ID);
    }

    /** Handshake — client→server beacon. */
    public static void sendHello() {
        if (!canSend()) return;
        // ensureLocalShaPublic is called before localSha() is written into the hello below.
        OfficialAuthority.ensureLocalShaPublic();
        OfficialAuthority.verifyAsync(gameVersion());
        // Reset session on every handshake.
        Session.reset();
        // Hello layout: action, protocol string, a comma-separated capability list, localSha(),
        // the protocol string again, then Fingerprint.value().
        class_2540 buf = PacketByteBufs.create();
        writeString(buf, "hello");
        writeString(buf, "1.1.0-r20260807y");
        writeString(buf, "esp=1,freecam=1,meteor=1,glowstrip=1,auth=1,vacpack=1,sess=1,bind=1,vm=1");
        writeString(buf, OfficialAuthority.localSha());
        writeString(buf, "1.1.0-r20260807y");
        writeString(buf, Fingerprint.value());
        send(buf);
    }

    /** Signed heartbeat. */
    public static void sendBeat() {
        if (!canSend()) return;
        // Each guard returns silently, so a beat is skipped, not queued, when any check fails or
        // no player exists.
        if (!OfficialAuthority.reassertLocalOnly()) return;
        if (!Session.isActive()) return;
        if (!OfficialAuthority.isTrusted()) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        UUID uuid = mc.field_1724.method_5667();
        // nowMs and ctr are captured once and reused for both the signature and the written
        // fields, so the two always agree.
        long nowMs = System.currentTimeMillis();
        long ctr = Session.counter();
        String sha = OfficialAuthority.localSha();
        String proto = "1.1.0-r20260807y";
        String sig = Session.sign(
            sha, proto, nowMs, ctr, uuid);
        // An empty signature stops the beat before anything is written.
        if (sig.isEmpty()) return;
        class_2540 buf = PacketByteBufs.create();
        writeString(buf, "beat");
        writeString(buf, sha);
        writeString(buf, proto);
        buf.writeLong(nowMs);
        buf.writeLong(ctr);
        writeString(buf, Session.token());
        writeString(buf, sig);
        send(buf);
        // Opportunistic token rotation.
        if (Session.needsRotate()) sendRotateReq();
    }

    /** Asks the server to rotate the session token. */
    public static void sendRotateReq() {
        // Only the local hash and the protocol string are sent; no signature is attached, unlike
        // beat and esp.
        if (!canSend() || !Session.isActive()) return;
        class_2540 buf = PacketByteBufs.create();
        writeString(buf, "rotate_req");
        writeString(buf, OfficialAuthority.localSha());
        writeString(buf, "1.1.0-r20260807y");
        send(buf);
    }

    /** {@code cfg_req} — asks the server to re-send config. */
    public static void sendCfgReq() {
        if (!canSend()) return;
        class_2540 buf = PacketByteBufs.create();
        writeString(buf, "cfg_req");
        writeString(buf, "1.1.0-r20260807y");
        send(buf);
    }

    public static void sendEsp(String type, int maxDistance, String jsonCoords) {
        if (!canSend()) return;
        // Unlike sendBeat, this skips the reassertLocalOnly check and tests trust before session
        // state.
        if (!OfficialAuthority.isTrusted()) return;
        if (!Session.isActive()) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        UUID uuid = mc.field_1724.method_5667();
        long nowMs = System.currentTimeMillis();
        long ctr = Session.counter();
        // A null type becomes storage and null coordinates an empty string, and these substituted
        // values are what get signed and sent.
        String t = type == null ? "storage" : type;
        String js = jsonCoords == null ? "" : jsonCoords;
        String sig = Session.sign(
            t, maxDistance, js, nowMs, ctr, uuid);
        if (sig.isEmpty()) return;
        class_2540 buf = PacketByteBufs.create();
        writeString(buf, "esp");
        writeString(buf, t);
        buf.writeInt(maxDistance);
        writeString(buf, js);
        buf.writeLong(nowMs);
        buf.writeLong(ctr);
        writeString(buf, Session.token());
        writeString(buf, sig);
        send(buf);
    }

    private static void send(class_2540 buf) {
        // Any Throwable from sending is swallowed, so callers never see a failure.
        try { ClientPlayNetworking.send(CHANNEL_ID, buf); } catch (Throwable ignored) {}
    }

    private static void writeString(class_2540 buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.method_10804(bytes.length);
        buf.writeBytes(bytes);
    }

    private static String readString(class_2540 buf) {
        int len = buf.method_10816();
        // Rejects a negative length or one beyond the readable bytes before allocating; the
        // exception escapes to the packet receiver.
        if (len < 0 || len > buf.readableBytes()) {
            throw new IndexOutOfBoundsException(
                "string length " + len + " exceeds readable bytes " + buf.readableBytes());
        }
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readByteArray(class_2540 buf) {
        int len = buf.method_10816();
        // A negative length or one above 65536 yields an empty array.
        if (len < 0 || len > 65536) return new byte[0];
        byte[] b = new byte[len];
        buf.readBytes(b);
        return b;
    }
}
