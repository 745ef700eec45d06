// Stand-in for Fabric API's ClientPlayNetworking: receivers by channel, the server's channels, and sends printed by the runner.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import stubhost.Host;

public final class ClientPlayNetworking {
    public static final Map<class_2960, PlayChannelHandler> receivers = new ConcurrentHashMap<>();
    public static final Set<class_2960> serverChannels = ConcurrentHashMap.newKeySet();

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return receivers.putIfAbsent(channel, handler) == null;
    }

    public static boolean canSend(class_2960 channel) {
        return serverChannels.contains(channel);
    }

    public static void send(class_2960 channel, class_2540 buf) {
        if (!canSend(channel)) throw new IllegalStateException("channel not open: " + channel);
        Host.print("send " + channel + Host.describe(buf));
    }

    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
