// The runner's host: does what the game does for a mod, one script command at a time. A stand-in, not the game.
package stubhost;

import io.netty.buffer.ByteBufUtil;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import meteordevelopment.meteorclient.systems.modules.Module;
import meteordevelopment.meteorclient.systems.modules.Modules;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2595;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5498;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class Host {
    public static final UUID PLAYER_ID = UUID.fromString("5e1e0000-0000-4000-8000-000000000001");
    private static final class_634 HANDLER = new class_634();
    private static final PacketSender SENDER = new PacketSender() { };
    private static volatile Consumer<String> out = System.out::println;
    private static class_310 client;
    private static BufferedImage frame = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
    private static int mouseX;
    private static int mouseY;

    private Host() { }

    public static void print(String line) {
        out.accept(line);
    }

    /** Starts the game with the mod on the first call, then runs the script's commands until the end or a stop. */
    public static void play(Reader script, Consumer<String> sink) throws Exception {
        out = sink;
        if (client == null) {
            client = new class_310();
            String meta = Runner.resource(Host.class.getClassLoader(), "fabric.mod.json");
            FabricLoader.getInstance().addMod(Runner.strings(meta, "id").get(0));
            for (String entry : Runner.strings(meta, "client")) {
                ((ClientModInitializer) Class.forName(entry).getConstructor().newInstance()).onInitializeClient();
            }
        }
        BufferedReader lines = new BufferedReader(script);
        for (String line; !client.stopped && (line = lines.readLine()) != null; ) {
            line = line.strip();
            if (!line.isEmpty() && !line.startsWith("#")) command(line.split("\\s+"), line);
        }
    }

    private static void command(String[] a, String line) throws Exception {
        class_746 player = client.field_1724;
        class_437 screen = client.field_1755;
        switch (a[0]) {
            case "join" -> {
                client.field_1687 = new class_638();
                client.field_1724 = new class_746(PLAYER_ID, 0, 64, 0);
                client.field_1687.entities.add(client.field_1724);
                client.camera = client.field_1724;
                ClientPlayNetworking.serverChannels.add(new class_2960("selmetix", "hud"));
                ClientPlayNetworking.serverChannels.add(new class_2960("selmetix", "vac"));
                for (var l : ClientPlayConnectionEvents.JOIN.listeners) l.onPlayReady(HANDLER, SENDER, client);
            }
            case "disconnect" -> {
                for (var l : ClientPlayConnectionEvents.DISCONNECT.listeners) l.onPlayDisconnect(HANDLER, client);
                ClientPlayNetworking.serverChannels.clear();
                client.field_1724 = null;
                client.field_1687 = null;
                client.camera = null;
            }
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0 && !client.stopped; i--) {
                    client.runTasks();
                    for (var l : ClientTickEvents.END_CLIENT_TICK.listeners) l.onEndTick(client);
                    render();
                }
            }
            case "wait" -> Thread.sleep(Long.parseLong(a[1]));
            case "recv" -> {
                String[] ch = a[1].split(":");
                ClientPlayNetworking.receivers.get(new class_2960(ch[0], ch[1])).receive(client, HANDLER, packet(a), SENDER);
            }
            case "mouse" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
            }
            case "click" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                if (screen != null) screen.method_25402(mouseX, mouseY, 0);
            }
            case "key" -> {
                if (screen != null) screen.method_25404(Integer.parseInt(a[1]), 0, 0);
            }
            case "type" -> {
                for (char c : line.substring(4).strip().toCharArray()) if (screen != null) screen.method_25400(c, 0);
            }
            case "shot" -> {
                render();
                ImageIO.write(frame, "png", new File(a[1]));
            }
            case "entity" -> {
                for (int i = a.length > 2 ? Integer.parseInt(a[2]) : 1; i > 0; i--) {
                    class_1309 e = new class_1309(2 + i, 64, 2);
                    e.glowing = !"plain".equals(a[1]);
                    if ("effect".equals(a[1])) e.effects.add(class_1294.field_5912);
                    client.field_1687.entities.add(e);
                }
            }
            case "glowing" -> print("glowing " + client.field_1687.entities.stream()
                    .filter(e -> e != client.field_1724 && e.method_5851()).count());
            case "camera" -> client.camera = new class_1297(Double.parseDouble(a[1]),
                    64 + Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "perspective" -> client.field_1690.perspective = class_5498.values()[class_5498.WORDS.indexOf(a[1])];
            case "mode" -> player.mode = a[1];
            case "chest" -> client.field_1687.blockEntities.put(pos(a), new class_2595());
            case "access" -> client.field_1687.method_8321(pos(a));
            case "mod" -> FabricLoader.getInstance().addMod(a[1]);
            case "module" -> Modules.get().byName.computeIfAbsent(a[1], n -> new Module()).active = "on".equals(a[2]);
            default -> throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    private static void render() {
        class_437 screen = client.field_1755;
        frame = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        if (screen != null) screen.method_25394(new class_332(frame), mouseX, mouseY, 0f);
    }

    private static class_2338 pos(String[] a) {
        return new class_2338(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    /** Builds a packet from items: s:TEXT, i:N, l:N or l:now[+-MS], b:BOOL, x:HEX. */
    private static class_2540 packet(String[] a) {
        class_2540 buf = new class_2540();
        for (int i = 2; i < a.length; i++) {
            String v = a[i].substring(2);
            switch (a[i].charAt(0)) {
                case 's' -> bytes(buf, v.replace("%20", " ").replace("%25", "%").getBytes(StandardCharsets.UTF_8));
                case 'i' -> buf.writeInt(Integer.parseInt(v));
                case 'l' -> buf.writeLong(v.startsWith("now")
                        ? System.currentTimeMillis() + (v.length() > 3 ? Long.parseLong(v.substring(3)) : 0) : Long.parseLong(v));
                case 'b' -> buf.writeBoolean(Boolean.parseBoolean(v));
                case 'x' -> bytes(buf, HexFormat.of().parseHex(v));
                default -> throw new IllegalArgumentException("unknown item: " + a[i]);
            }
        }
        return buf;
    }

    private static void bytes(class_2540 buf, byte[] b) {
        buf.method_10804(b.length);
        buf.writeBytes(b);
    }

    /** A sent packet: its leading strings as text, the rest in hex. */
    public static String describe(class_2540 buf) {
        StringBuilder sb = new StringBuilder();
        while (buf.isReadable()) {
            buf.markReaderIndex();
            int len = buf.method_10816();
            String s = len > 0 && len <= buf.readableBytes() ? buf.readCharSequence(len, StandardCharsets.UTF_8).toString() : "";
            if (s.isEmpty() || s.chars().anyMatch(c -> c < 0x20 || c == 0xFFFD)) {
                buf.resetReaderIndex();
                break;
            }
            sb.append(' ').append(s);
        }
        return buf.isReadable() ? sb.append(' ').append(ByteBufUtil.hexDump(buf)).toString() : sb.toString();
    }
}
