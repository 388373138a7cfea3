// Stand-in for Minecraft's server-side connection: hands packets to the client wired to this player, in one JVM.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        ClientPacketListener client = Minecraft.m_91087_().m_91403_();
        if (client != null && client.server == player) {
            ((Packet<ClientPacketListener>) packet).m_5797_(client);
        }
    }
}
