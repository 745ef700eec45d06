package gui;

import com.selmetix.ui.vac.FreeCamProbe;
import com.selmetix.ui.vac.GlowEspProbe;
import com.selmetix.ui.vac.GlowStripProbe;
import com.selmetix.ui.vac.StorageEspDetector;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Teardown after a trip: the session, every probe and the GUI state. */
@Environment(EnvType.CLIENT)
public final class TripCleanup {
    private TripCleanup() {}

    public static void run() {
        Session.reset();
        FreeCamProbe.reset();
        GlowEspProbe.reset();
        GlowStripProbe.reset();
        StorageEspDetector.reset();
        GuiCheck.reset();
    }
}
