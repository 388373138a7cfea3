// Stand-in for Sophisticated Backpacks' BackpackContainer: the menu of a backpack's own GUI.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class BackpackContainer extends AbstractContainerMenu {
    private final BackpackContext backpackContext;

    public BackpackContainer(int windowId, Player player, BackpackContext backpackContext) {
        super(null, windowId);
        this.backpackContext = backpackContext;
    }

    public BackpackContext getBackpackContext() {
        return backpackContext;
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        // Shift-click moves nothing here; the real menu moves stacks between backpack and
        // inventory.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
