// Stand-in for Sophisticated Backpacks' BackpackItem: a backpack with storage and upgrade slots, reached by capability.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;

public class BackpackItem extends Item {
    private final int numberOfSlots;
    private final int numberOfUpgradeSlots;

    public BackpackItem(int numberOfSlots, int numberOfUpgradeSlots) {
        super(new Properties().m_41487_(1));
        this.numberOfSlots = numberOfSlots;
        this.numberOfUpgradeSlots = numberOfUpgradeSlots;
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
        return new ICapabilityProvider() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> capability) {
                return capability == CapabilityBackpackWrapper.getCapabilityInstance()
                        ? LazyOptional.of(() -> BackpackWrapper.fromStack(stack, numberOfSlots, numberOfUpgradeSlots)).cast()
                        : LazyOptional.empty();
            }
        };
    }
}
