// Stand-in for Minecraft's player Inventory: the 36 main and hotbar slots.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public final NonNullList<ItemStack> f_35974_;
    public final Player f_35978_;

    public Inventory(Player player) {
        // 36 slots only; the game adds armor and offhand slots.
        this(player, NonNullList.m_122780_(36, ItemStack.f_41583_));
    }

    private Inventory(Player player, NonNullList<ItemStack> items) {
        super(items);
        this.f_35974_ = items;
        this.f_35978_ = player;
    }
}
