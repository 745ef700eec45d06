package com.selmetix.ui.net;

import com.selmetix.ui.GuardianUiClient;

import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_155;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Client-side handler for the {@code selmetix:hud} plugin channel.
 *
 * <p>Accepts {@code open} and {@code close} actions from the server and
 * sends handshake, click and close messages back. Strings travel as a
 * VarInt length followed by UTF-8 bytes.</p>
 */
@Environment(EnvType.CLIENT)
public final class HudNetworking {

    /** Plugin channel identifier. */
    public static final class_2960 CHANNEL_ID =
        new class_2960("selmetix", "hud");

    private HudNetworking() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(CHANNEL_ID, (client, handler, buf, responseSender) -> {
            String action = readString(buf);
            // Only honour open/close actions from the server. Any unknown
            // action is silently dropped.
            if ("open".equalsIgnoreCase(action)) {
                String json = readString(buf);
                // Hop onto the render thread before calling any MC API.
                client.execute(() -> GuardianUiClient.queuePendingJson(json));
                return;
            }
            if ("close".equalsIgnoreCase(action)) {
                client.execute(() -> GuardianUiClient.closeHudScreen());
                return;
            }
        });
    }

    /** True iff the currently-connected server has advertised the channel. */
    public static boolean canSend() {
        return ClientPlayNetworking.canSend(CHANNEL_ID);
    }

    public static void sendHandshake() {
        if (!canSend()) return;
        class_2540 buf = PacketByteBufs.create();
        writeString(buf, "hello");
        writeString(buf, "1.1.0-1.20.1");
        // Report the running game version.
        String mcVersion;
        try {
            mcVersion = class_155.method_16673().method_48018();
        } catch (Throwable t) {
            mcVersion = "1.20.1";
        }
        writeString(buf, mcVersion == null ? "" : mcVersion);
        ClientPlayNetworking.send(CHANNEL_ID, buf);
    }

    public static void sendClick(String screenId, String elementId, String payload) {
        if (!canSend()) return;
        class_2540 buf = PacketByteBufs.create();
        writeString(buf, "click");
        writeString(buf, screenId == null ? "" : screenId);
        writeString(buf, elementId == null ? "" : elementId);
        writeString(buf, payload == null ? "{}" : payload);
        ClientPlayNetworking.send(CHANNEL_ID, buf);
    }

    public static void sendClose(String screenId) {
        if (!canSend()) return;
        class_2540 buf = PacketByteBufs.create();
        writeString(buf, "close");
        writeString(buf, screenId == null ? "" : screenId);
        ClientPlayNetworking.send(CHANNEL_ID, buf);
    }

    private static void writeString(class_2540 buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.method_10804(bytes.length);
        buf.writeBytes(bytes);
    }

    private static String readString(class_2540 buf) {
        int len = buf.method_10816();
        if (len < 0 || len > buf.readableBytes()) {
            throw new IndexOutOfBoundsException(
                "string length " + len + " exceeds readable bytes " + buf.readableBytes());
        }
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
