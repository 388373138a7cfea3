// Stand-in for Minecraft's AbstractCookingRecipe: one input, a result and a cook time.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<Container> {
    private final Ingredient ingredient;
    private final ItemStack result;
    private final int cookingTime;

    /**
     * Unlike Minecraft's constructor, this takes no id, group, category or experience, so these
     * recipes carry none.
     */
    protected AbstractCookingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return ingredient.test(container.m_8020_(0));
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return result.m_41777_();
    }

    public int m_43753_() {
        return cookingTime;
    }
}
