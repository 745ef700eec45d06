// Stand-in for Minecraft's Entity (intermediary class_1297), not the game's code.
package net.minecraft;

import java.util.UUID;
import stubhost.Host;

public class class_1297 {
    protected UUID uuid = UUID.randomUUID();
    private final class_243 pos;
    private class_243 velocity = new class_243(0, 0, 0);
    public boolean glowing;

    public class_1297(double x, double y, double z) {
        pos = new class_243(x, y, z);
    }

    public class_243 method_19538() { return pos; }
    public class_243 method_18798() { return velocity; }
    public UUID method_5667() { return uuid; }
    public boolean method_5805() { return true; }
    public boolean method_5851() { return glowing; }
    public void method_5834(boolean on) { glowing = on; }

    /** setVelocity */
    public void method_18800(double x, double y, double z) {
        velocity = new class_243(x, y, z);
        Host.print("velocity " + velocity);
    }
}
