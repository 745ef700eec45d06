// Stand-in for Minecraft's Vec3d (intermediary class_243), not the game's code.
package net.minecraft;

public final class class_243 {
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    /** distanceTo */
    public double method_1022(class_243 o) {
        return Math.sqrt(Math.pow(field_1352 - o.field_1352, 2) + Math.pow(field_1351 - o.field_1351, 2)
                + Math.pow(field_1350 - o.field_1350, 2));
    }

    @Override
    public String toString() {
        return field_1352 + " " + field_1351 + " " + field_1350;
    }
}
