// Stand-in for Minecraft's TransientCraftingContainer: a width x height crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        // Ignores the menu; Minecraft's calls its slotsChanged.
        super(width * height);
    }
}
