package gui;

import com.selmetix.ui.GuardianUiClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The HUD state of a connection. */
@Environment(EnvType.CLIENT)
public final class GuiCheck {
    private GuiCheck() {}

    /** Drops the queued layout and an open HUD screen left from the last connection. */
    public static void reset() {
        GuardianUiClient.queuePendingJson(null);
        GuardianUiClient.closeHudScreen();
    }
}
