// Stand-in for the other client's module registry, which the mod looks up by reflection.
package meteordevelopment.meteorclient.systems.modules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Modules {
    private static final Modules INSTANCE = new Modules();
    public final Map<String, Module> byName = new ConcurrentHashMap<>();

    public static Modules get() {
        return INSTANCE;
    }

    public Module get(String name) {
        return byName.get(name);
    }
}
