// Stand-in for Sophisticated Backpacks' BackpackContext: where the open backpack sits in the player's inventory.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

public class BackpackContext {
    private final int backpackSlotIndex;

    public BackpackContext(int backpackSlotIndex) {
        this.backpackSlotIndex = backpackSlotIndex;
    }

    public int getBackpackSlotIndex() {
        return backpackSlotIndex;
    }
}
