// Stand-in for Minecraft's LivingEntity (intermediary class_1309), not the game's code.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_1309 extends class_1297 {
    public final Set<class_1291> effects = new HashSet<>();

    public class_1309(double x, double y, double z) {
        super(x, y, z);
    }

    /** hasStatusEffect */
    public boolean method_6059(class_1291 effect) {
        return effects.contains(effect);
    }
}
