/*
 * Opens a screen, or reads the current one, on a client object through reflection. It first tries
 * members reached through a "gui" field, then members on class_310 itself, so it works with
 * whichever names exist at runtime. setScreen rethrows exceptions raised inside the invoked method
 * but treats any other failure as a missing path and tries the next one. current returns null when
 * every path fails or yields something that is not a class_437.
 */
package com.selmetix.ui.util;

import java.lang.reflect.InvocationTargetException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ScreenCompat {

    private ScreenCompat() {}

    public static void setScreen(class_310 client, class_437 screen) {
        // A null client is a silent no-op.
        if (client == null) return;
 
        try {
            Object gui = class_310.class.getField("gui").get(client);
            gui.getClass().getMethod("setScreen", class_437.class).invoke(gui, screen);
            return;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("GuardianUI: setScreen failed", e.getCause());
        } catch (Throwable ignored) {
        }
 
        try {
            class_310.class.getMethod("setScreen", class_437.class).invoke(client, screen);
            return;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("GuardianUI: setScreen failed", e.getCause());
        } catch (Throwable ignored) {
        }
        // This is reached only when neither reflective path exists; a setScreen that throws is rethrown above.
        throw new IllegalStateException("GuardianUI: setScreen unavailable on this Minecraft build");
    }

    public static class_437 current(class_310 client) {
        if (client == null) return null;
        try {
            Object gui = class_310.class.getField("gui").get(client);
            // Reads the screen through a no-argument screen() method on the gui object.
            Object screen = gui.getClass().getMethod("screen").invoke(gui);
            if (screen instanceof class_437 s) return s;
        } catch (Throwable ignored) {
        }
        try {
            Object screen = class_310.class.getMethod("screen").invoke(client);
            if (screen instanceof class_437 s) return s;
        } catch (Throwable ignored) {
        }
        try {
            // As a last resort, reads a public screen field directly; a null field also ends in
            // null.
            Object field = class_310.class.getField("screen").get(client);
            if (field instanceof class_437 s) return s;
        } catch (Throwable ignored) {
        }
        return null;
    }
}
