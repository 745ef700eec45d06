package com.selmetix.ui.vac;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CheatClientProbe {
    private CheatClientProbe() {}

    /**
     * All entry points do nothing here.
     */
    public static void reset() {}

    public static void applyCfg(boolean enabled) {
    }

    public static void tick() {
    }
}
