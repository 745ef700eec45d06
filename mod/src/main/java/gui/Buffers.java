package gui;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Wipes secret material once it has been used. */
@Environment(EnvType.CLIENT)
public final class Buffers {
    private Buffers() {}

    public static void wipe(byte[] b) {
        if (b != null) Arrays.fill(b, (byte) 0);
    }
}
