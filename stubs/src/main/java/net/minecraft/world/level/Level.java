// Stand-in for Minecraft's Level: its recipe manager and the entities added to it (dropped items).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;

public class Level {
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    public final List<Entity> entities = new ArrayList<>();

    public RecipeManager m_7465_() {
        return recipeManager;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /**
     * Always adds and succeeds here; Minecraft's can refuse an entity and return false.
     */
    public boolean m_7967_(Entity entity) {
        return entities.add(entity);
    }
}
