// Stand-in for Sophisticated Backpacks' BackpackWrapper: contents kept by the backpack's contents UUID, as the mod's storage does.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

public class BackpackWrapper {
    /**
     * Contents live only in this static map for the JVM's lifetime and are never saved, unlike the
     * mod, which keeps them in saved world data.
     */
    private static final Map<UUID, BackpackWrapper> STORAGE = new HashMap<>();

    private final ItemStackHandler upgradeHandler;
    private final ItemStackHandler inventoryHandler;

    private BackpackWrapper(int numberOfSlots, int numberOfUpgradeSlots) {
        upgradeHandler = new ItemStackHandler(numberOfUpgradeSlots) {
            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        };
        inventoryHandler = new ItemStackHandler(numberOfSlots) {
            @Override
            public int getSlotLimit(int slot) {
                return 64 * stackMultiplier();
            }

            @Override
            protected int getStackLimit(int slot, ItemStack stack) {
                return stack.m_41741_() * stackMultiplier();
            }
        };
    }

    public static BackpackWrapper fromStack(ItemStack backpack, int numberOfSlots, int numberOfUpgradeSlots) {
        CompoundTag tag = backpack.m_41784_();
        if (!tag.m_128403_("contentsUuid")) {
            tag.m_128362_("contentsUuid", UUID.randomUUID());
        }
        return STORAGE.computeIfAbsent(tag.m_128342_("contentsUuid"), id -> new BackpackWrapper(numberOfSlots, numberOfUpgradeSlots));
    }

    /** A stack upgrade multiplies every slot's limit: tier 1 by 4. */
    private int stackMultiplier() {
        int multiplier = 1;
        for (int i = 0; i < upgradeHandler.getSlots(); i++) {
            ItemStack upgrade = upgradeHandler.getStackInSlot(i);
            if (!upgrade.m_41619_() && ForgeRegistries.ITEMS.getKey(upgrade.m_41720_()).m_135815_().equals("stack_upgrade_tier_1")) {
                multiplier *= 4;
            }
        }
        return multiplier;
    }

    public ItemStackHandler getInventoryHandler() {
        return inventoryHandler;
    }

    public ItemStackHandler getUpgradeHandler() {
        return upgradeHandler;
    }
}
