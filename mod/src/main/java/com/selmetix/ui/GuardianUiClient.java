/*
 * Wires the client's connection and tick events to the networking and probe classes, and opens the
 * HUD screen from JSON handed in through queuePendingJson. On join the three tick counters are
 * armed and each probe and runtime is reset. On disconnect the counters are zeroed and the same
 * resets run. Each end of client tick tries the handshake and hello sends, counts down the beat
 * timer, ticks the probes, and last consumes any pending JSON. The volatile pendingJson lets a
 * write from another thread be seen by the tick handler, which reads and clears it.
 */
package com.selmetix.ui;

import com.selmetix.ui.net.HudNetworking;
import com.selmetix.ui.net.VacNetworking;
import com.selmetix.ui.screen.HudScreen;
import com.selmetix.ui.vac.FreeCamProbe;
import com.selmetix.ui.vac.GlowEspProbe;
import com.selmetix.ui.vac.GlowStripProbe;
import com.selmetix.ui.vac.StorageEspDetector;
import com.selmetix.ui.vac.VacRuntime;

import gui.GuiCheck;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;

/** Client entrypoint — registers networking and opens HUD screens from queued JSON. */
@Environment(EnvType.CLIENT)
public final class GuardianUiClient implements ClientModInitializer {
	public static final String MOD_ID = "guardianui";

	/**
	 * Holds only the latest queued layout; a second queue before the next tick replaces the first,
	 * so only the newest JSON is opened.
	 */
	private static volatile String pendingJson;
	/**
	 * Counts player-present ticks left to retry; after join, sending is abandoned once 80 such
	 * ticks pass with canSend still false.
	 */
	private static int handshakeTicks;
	private static int helloTicks;
	private static int beatTicks;

	@Override
	public void onInitializeClient() {
		HudNetworking.register();
		VacNetworking.register();

		// Resets are scheduled through client.execute so they run on the client thread, the same
		// thread whose tick handler reads these counters.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
				client.execute(() -> {
					handshakeTicks = 80;
					helloTicks = 80;
					beatTicks = 40;
					VacRuntime.reset();
					GuiCheck.reset();
					FreeCamProbe.reset();
					GlowEspProbe.reset();
					GlowStripProbe.reset();
					StorageEspDetector.reset();
				}));

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
				client.execute(() -> {
					handshakeTicks = 0;
					helloTicks = 0;
					beatTicks = 0;
					VacRuntime.reset();
					GuiCheck.reset();
					FreeCamProbe.reset();
					GlowEspProbe.reset();
					GlowStripProbe.reset();
					StorageEspDetector.reset();
				}));

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (handshakeTicks > 0 && client.field_1724 != null) {
				if (HudNetworking.canSend()) {
					HudNetworking.sendHandshake();
					handshakeTicks = 0;
				} else {
					handshakeTicks--;
				}
			}
			if (helloTicks > 0 && client.field_1724 != null) {
				if (VacNetworking.canSend()) {
					VacNetworking.sendHello();
					helloTicks = 0;
					// Re-arming at 40 puts the first beat 40 sendable ticks after the hello,
					// whatever the join countdown had reached.
					beatTicks = 40;
				} else {
					helloTicks--;
				}
			}
			// The countdown pauses while there is no player or no send channel; once beatTicks is
			// 0 no beats go out until a join or a hello sets it again.
			if (client.field_1724 != null && VacNetworking.canSend() && beatTicks > 0) {
				beatTicks--;
				if (beatTicks <= 0) {
					VacNetworking.sendBeat();
					// The next delay is 300 plus a value from -40 to 60, giving 260 to 360 ticks,
					// all above the 200 floor.
					beatTicks = Math.max(200, 300 + ThreadLocalRandom.current().nextInt(-40, 61));
				}
			}

			GlowEspProbe.tick();
			GlowStripProbe.tick();
			FreeCamProbe.tick();
			StorageEspDetector.onClientTick();
			VacRuntime.tick();

			// Reading once into a local keeps the check and the parse on one value; the field is
			// cleared before the player check, so JSON arriving with no player is dropped, not
			// kept.
			String json = pendingJson;
			if (json == null) {
				return;
			}
			pendingJson = null;
			if (client.field_1724 == null) {
				return;
			}
			client.method_1507(HudScreen.fromJson(json));
		});
	}

	/** Queues layout JSON; the screen opens on the next client tick. */
	public static void queuePendingJson(String json) {
		pendingJson = json;
	}

	/** Closes the HUD screen if it is currently open. */
	public static void closeHudScreen() {
		var client = class_310.method_1551();
		if (client == null) return;
		client.execute(() -> {
			// Only a HudScreen is closed; any other open screen is left alone.
			if (client.field_1755 instanceof HudScreen) {
				client.method_1507(null);
			}
		});
	}
}
