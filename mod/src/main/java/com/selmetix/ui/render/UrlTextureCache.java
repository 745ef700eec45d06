/*
 * Turns image URLs into registered texture identifiers without blocking the caller. get returns a
 * cached identifier, or starts one daemon download per URL and returns null; load fetches and
 * decodes the image off-thread, then registers the texture on the client thread and records it in
 * CACHE. LOADING marks URLs in flight and is cleared on both success and failure, so a failed URL
 * is tried again on the next get.
 */
package com.selmetix.ui.render;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Fetches remote images by URL and caches them as Minecraft textures.
 * Downloads happen on a background thread; the texture is registered on
 * the render thread once ready. Component code calls {@link #get} each
 * frame and gets {@code null} until the texture arrives.
 */
@Environment(EnvType.CLIENT)
public final class UrlTextureCache {

    /**
     * Maps a URL to its registered texture id; nothing here removes entries.
     */
    private static final Map<String, class_2960> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds only URLs with a download in flight; presence alone matters, not the value.
     */
    private static final Map<String, Boolean> LOADING = new ConcurrentHashMap<>();

    private UrlTextureCache() {}

    public static class_2960 get(String url) {
        if (url == null || url.isBlank()) return null;
        class_2960 cached = CACHE.get(url);
        if (cached != null) return cached;
        // putIfAbsent returns null only for the first caller, so repeated per-frame calls start
        // one download thread per URL.
        if (LOADING.putIfAbsent(url, Boolean.TRUE) == null) {
            Thread t = new Thread(() -> load(url), "guardianui-tex");
            // A daemon thread does not keep the JVM alive at exit while a download is pending.
            t.setDaemon(true);
            t.start();
        }
        return null;
    }

    private static void load(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            // Connect and read timeouts of 8 and 12 seconds bound how long a download thread can
            // wait.
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(12_000);
            conn.setRequestProperty("User-Agent", "GuardianUI/1.0");
            conn.connect();
            try (InputStream is = conn.getInputStream()) {
                class_1011 img = class_1011.method_4309(is);
                class_310.method_1551().execute(() -> {
                    try {
                        class_1043 tex = new class_1043(img);
                        // The id comes from the URL's hashCode in hex, so two URLs with equal
                        // hashes map to the same id.
                        class_2960 id = new class_2960("guardianui", "dyn/" + Integer.toHexString(url.hashCode()));
                        class_310.method_1551().method_1531().method_4616(id, tex);
                        CACHE.put(url, id);
                    } catch (Exception ignored) {
                    } finally {
                        // Removed in finally so the URL leaves LOADING even when texture creation
                        // throws.
                        LOADING.remove(url);
                    }
                });
            }
        } catch (Exception e) {
            LOADING.remove(url);
        }
    }
}
