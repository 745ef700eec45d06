// Stand-in for Fabric Loader: the list of loaded mods, filled by the runner.
package net.fabricmc.loader.api;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final List<ModContainer> mods = new CopyOnWriteArrayList<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void addMod(String id) {
        mods.add(() -> () -> id);
    }

    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(m -> m.getMetadata().getId().equals(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }
}
