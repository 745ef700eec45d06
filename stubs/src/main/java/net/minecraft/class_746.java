// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746), not the game's code.
package net.minecraft;

import java.util.UUID;
import stubhost.Host;

public class class_746 extends class_1309 {
    /** survival, creative or spectator */
    public String mode = "survival";
    private final class_1656 abilities = new class_1656();

    public class_746(UUID id, double x, double y, double z) {
        super(x, y, z);
        uuid = id;
    }

    public boolean method_7325() { return "spectator".equals(mode); }
    public boolean method_7337() { return "creative".equals(mode); }
    public class_1656 method_31549() { return abilities; }

    /** sendMessage */
    public void method_7353(class_2561 message, boolean overlay) {
        Host.print("chat " + message.getString());
    }
}
