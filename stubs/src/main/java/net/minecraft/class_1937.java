// Stand-in for Minecraft's World (intermediary class_1937), not the game's code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1937 {
    public final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    /** getBlockEntity; the runner applies the mod's mixin at its return. */
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }
}
