// Stand-in for Minecraft's packet that sends a menu's whole contents and the cursor stack.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carried)
        implements Packet<ClientPacketListener> {

    public ClientboundContainerSetContentPacket {
        items = items.stream().map(ItemStack::m_41777_).toList();
        carried = carried.m_41777_();
    }

    @Override
    public void m_5797_(ClientPacketListener listener) {
        listener.m_6837_(this);
    }
}
