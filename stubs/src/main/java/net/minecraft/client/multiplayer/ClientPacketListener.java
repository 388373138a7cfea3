// Stand-in for Minecraft's client connection: wired to the integrated server's player; applies the two container packets.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    /** The other end of the wire: the server's player for this client. */
    public final ServerPlayer server;

    public ClientPacketListener(ServerPlayer server) {
        this.server = server;
    }

    public void m_6837_(ClientboundContainerSetContentPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player.f_36096_.f_38840_ == packet.containerId()) {
            player.f_36096_.m_182410_(packet.stateId(), packet.items(), packet.carried());
        }
    }

    public void m_5735_(ClientboundContainerSetSlotPacket packet) {
        if (packet.containerId() == -1) {
            Minecraft.m_91087_().f_91074_.f_36096_.m_142503_(packet.item());
        }
    }
}
