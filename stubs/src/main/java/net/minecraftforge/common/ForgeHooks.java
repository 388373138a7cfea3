// Stand-in for Forge's ForgeHooks: furnace burn times of the vanilla fuels.
package net.minecraftforge.common;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

public final class ForgeHooks {
    private static final Map<String, Integer> FUELS = Map.of(
            "minecraft:lava_bucket", 20000, "minecraft:coal_block", 16000, "minecraft:coal", 1600,
            "minecraft:charcoal", 1600, "minecraft:oak_planks", 300, "minecraft:stick", 100);

    private ForgeHooks() {
    }

    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        // Only the six listed items burn here, and recipeType is ignored; Forge also counts every
        // other vanilla fuel and each item's own burn time.
        return stack.m_41619_() ? 0 : FUELS.getOrDefault(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())), 0);
    }
}
