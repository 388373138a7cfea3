// Stand-in for Minecraft's AnvilMenu: renaming the left item, its level cost, and taking the result as the game does.
package net.minecraft.world.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(2) {
        @Override
        public void m_6596_() {
            createResult();
        }
    };
    private final SimpleContainer result = new SimpleContainer(1);
    private String itemName;
    private int cost;

    /**
     * The access is ignored here, so taking the result never damages or breaks the anvil, unlike
     * the game.
     */
    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId);
        m_38897_(new Slot(inputs, 0, 27, 47));
        m_38897_(new Slot(inputs, 1, 76, 47));
        m_38897_(new Slot(result, 0, 134, 47) {
            @Override
            public boolean m_8010_(Player player) {
                return (player.m_7500_() || player.f_36078_ >= cost) && cost > 0;
            }

            @Override
            public void m_142406_(Player player, ItemStack stack) {
                if (!player.m_7500_()) {
                    player.m_6749_(-cost);
                }
                inputs.m_6836_(0, ItemStack.f_41583_);
                inputs.m_6836_(1, ItemStack.f_41583_);
                cost = 0;
            }
        });
    }

    /** Renaming only: the right slot must stay empty; the cost is the item's repair cost plus one, at most 39. */
    private void createResult() {
        ItemStack left = inputs.m_8020_(0);
        ItemStack renamed = left.m_41777_();
        boolean rename = itemName != null && !left.m_41619_() && inputs.m_8020_(1).m_41619_();
        if (rename && itemName.isBlank() && left.m_41788_()) {
            renamed.m_41787_();
        } else if (rename && !itemName.isBlank() && !itemName.equals(left.m_41786_().getString())) {
            renamed.m_41714_(Component.m_237113_(itemName));
        } else {
            rename = false;
        }
        int repairCost = left.m_41783_() == null ? 0 : left.m_41783_().m_128451_("RepairCost");
        cost = rename ? Math.min(39, repairCost + 1) : 0;
        result.m_6836_(0, rename ? renamed : ItemStack.f_41583_);
    }

    public boolean m_39020_(String name) {
        itemName = name;
        createResult();
        return true;
    }

    public int m_39028_() {
        return cost;
    }

    /**
     * Shift-clicking moves nothing here, unlike the game, which moves the stack between the anvil
     * and the inventory.
     */
    @Override
    public ItemStack m_7648_(Player player, int slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
