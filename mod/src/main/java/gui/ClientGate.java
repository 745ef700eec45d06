package gui;

import com.selmetix.ui.net.VacNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** Open while the client has a player in a world on a server that speaks {@code selmetix:vac}. */
@Environment(EnvType.CLIENT)
public final class ClientGate {
    private ClientGate() {}

    public static boolean isOpen() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1724 != null && client.field_1687 != null
                && VacNetworking.canSend();
    }
}
