// Stand-in for Minecraft's ShapelessRecipe: each ingredient met by one grid stack, in any place.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, NonNullList<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        List<Ingredient> open = new ArrayList<>(ingredients);
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            // Takes the first open ingredient that accepts each stack, without backtracking,
            // unlike Minecraft, which matches through StackedContents and may accept layouts this
            // pass rejects.
            if (!stack.m_41619_() && !open.remove(open.stream().filter(in -> in.test(stack)).findFirst().orElse(null))) {
                return false;
            }
        }
        return open.isEmpty();
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess access) {
        return result.m_41777_();
    }

    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }

    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }
}
