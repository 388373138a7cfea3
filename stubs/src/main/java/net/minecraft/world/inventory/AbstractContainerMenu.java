// Stand-in for Minecraft's AbstractContainerMenu: slots, the cursor stack and the state id.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    /**
     * The menu type is ignored here, unlike the game, which keeps it for getType; the state id
     * also changes only through m_182410_.
     */
    protected AbstractContainerMenu(MenuType<?> type, int containerId) {
        this.f_38840_ = containerId;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    public int m_182425_() {
        return stateId;
    }

    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        f_38839_.forEach(slot -> items.add(slot.m_7993_().m_41777_()));
        return items;
    }

    /** The server's change broadcast; here the mod's own content packets carry every change to the client. */
    public void m_38946_() {
    }

    public void m_182410_(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < f_38839_.size(); i++) {
            f_38839_.get(i).m_5852_(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    public abstract ItemStack m_7648_(Player player, int slot);

    public abstract boolean m_6875_(Player player);
}
