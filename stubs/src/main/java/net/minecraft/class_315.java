// Stand-in for Minecraft's GameOptions (intermediary class_315), not the game's code.
package net.minecraft;

import stubhost.Host;

public final class class_315 {
    public class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 p) {
        perspective = p;
        Host.print("perspective " + class_5498.WORDS.get(p.ordinal()));
    }
}
