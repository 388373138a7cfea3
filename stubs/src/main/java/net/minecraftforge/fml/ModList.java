// Stand-in for FML's ModList: the ids of the loaded mods; FML's loading step (the host's part) adds them.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraftforge.fml.common.Mod;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** FML's part: records the @Mod id and constructs the mod's entry class. */
    public static Object load(Class<?> modClass) throws ReflectiveOperationException {
        INSTANCE.loaded.add(modClass.getAnnotation(Mod.class).value());
        return modClass.getConstructor().newInstance();
    }
}
