package gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** The last step of a trip: the client is asked to stop, on its own thread. */
@Environment(EnvType.CLIENT)
public final class TripFinisher {
    private TripFinisher() {}

    public static void run() {
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(client::method_1592);
    }
}
