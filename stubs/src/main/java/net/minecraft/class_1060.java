// Stand-in for Minecraft's TextureManager (intermediary class_1060), not the game's code.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import stubhost.Host;

public final class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    /** registerTexture */
    public void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture);
        Host.print("texture " + id);
    }

    public class_1043 get(class_2960 id) {
        return textures.get(id);
    }
}
