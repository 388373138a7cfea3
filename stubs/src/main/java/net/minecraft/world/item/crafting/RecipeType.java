// Stand-in for Minecraft's RecipeType: the crafting, smelting and smithing types.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = named("crafting");
    RecipeType<SmeltingRecipe> f_44108_ = named("smelting");
    RecipeType<SmithingRecipe> f_44113_ = named("smithing");

    private static <T extends Recipe<?>> RecipeType<T> named(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
