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

/** Downloads images from URLs into Minecraft textures. */
@Environment(EnvType.CLIENT)
public final class UrlTextureCache {
	private static final Map<String, class_2960> CACHE = new ConcurrentHashMap<>();
	private static final Map<String, Boolean> LOADING = new ConcurrentHashMap<>();

	private UrlTextureCache() {}

	/** Returns texture id when ready, or null while loading / on failure. */
	public static class_2960 get(String url) {
		if (url == null || url.isBlank()) return null;
		class_2960 existing = CACHE.get(url);
		if (existing != null) return existing;
		if (LOADING.putIfAbsent(url, Boolean.TRUE) == null) {
			Thread t = new Thread(() -> load(url), "guardianui-tex");
			t.setDaemon(true);
			t.start();
		}
		return null;
	}

	private static void load(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
			c.setConnectTimeout(8000);
			c.setReadTimeout(12000);
			c.setRequestProperty("User-Agent", "GuardianUI/1.0");
			c.connect();
			try (InputStream in = c.getInputStream()) {
				class_1011 image = class_1011.method_4309(in);
				class_310.method_1551().execute(() -> {
					try {
						class_1043 tex = new class_1043(image);
						class_2960 id = class_2960.method_60655("guardianui", "dyn/" + Integer.toHexString(url.hashCode()));
						class_310.method_1551().method_1531().method_4616(id, tex);
						CACHE.put(url, id);
					} catch (Exception ignored) {
					} finally {
						LOADING.remove(url);
					}
				});
			}
		} catch (Exception ignored) {
			LOADING.remove(url);
		}
	}
}
