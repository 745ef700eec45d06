// Stand-in for Minecraft's ClientWorld (intermediary class_638), not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    public final List<class_1297> entities = new ArrayList<>();

    /** getEntities */
    public Iterable<class_1297> method_18112() {
        return entities;
    }
}
