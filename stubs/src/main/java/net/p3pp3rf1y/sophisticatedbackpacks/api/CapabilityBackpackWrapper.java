// Stand-in for Sophisticated Backpacks' CapabilityBackpackWrapper: the capability that gives a backpack's wrapper.
package net.p3pp3rf1y.sophisticatedbackpacks.api;

import net.minecraftforge.common.capabilities.Capability;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;

public final class CapabilityBackpackWrapper {
    public static final Capability<BackpackWrapper> BACKPACK_WRAPPER_CAPABILITY = new Capability<>();

    private CapabilityBackpackWrapper() {
    }

    public static Capability<BackpackWrapper> getCapabilityInstance() {
        return BACKPACK_WRAPPER_CAPABILITY;
    }
}
