package com.selmetix.ui.vac;

import gui.Session;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Wipes the session's secrets on a trip; stays nuked for the rest of the run. */
@Environment(EnvType.CLIENT)
public final class MemShield {
    private static volatile boolean nuked;

    private MemShield() {}

    public static void nuke() {
        Session.reset();
        nuked = true;
    }

    public static boolean isNuked() {
        return nuked;
    }
}
