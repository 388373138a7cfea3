// Stand-in for Minecraft's packet that sets one slot (container -1: the cursor stack).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item)
        implements Packet<ClientPacketListener> {

    public ClientboundContainerSetSlotPacket {
        item = item.m_41777_();
    }

    @Override
    public void m_5797_(ClientPacketListener listener) {
        listener.m_5735_(this);
    }
}
