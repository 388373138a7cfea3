// Stand-in for Forge's ForgeRegistry: values by id and by the raw number the network sends.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new HashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final List<V> byId = new ArrayList<>();

    @Override
    public void register(ResourceLocation key, V value) {
        if (byKey.containsKey(key) || keys.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration " + key);
        }
        byKey.put(key, value);
        keys.put(value, key);
        byId.add(value);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        // An unknown key gives null here; Forge's registry gives its default value, air for items.
        return byKey.get(key);
    }

    public int getID(V value) {
        return byId.indexOf(value);
    }

    public V getValue(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }
}
