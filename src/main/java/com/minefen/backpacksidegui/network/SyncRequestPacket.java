/*
 * One boolean on the wire; the handler passes it, together with the sending player, to
 * ServerSidePanel.handleSyncRequest.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.server.ServerSidePanel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client to server request for a panel sync; forced requests resend even an unchanged panel. */
public record SyncRequestPacket(boolean force) {

    public static void encode(SyncRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.force);
    }

    public static SyncRequestPacket decode(FriendlyByteBuf buf) {
        return new SyncRequestPacket(buf.readBoolean());
    }

    public static void handle(SyncRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork runs the handler on the main server thread instead of the network thread, so
        // player state is read there.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // getSender is null when no player sent the packet, and such packets are ignored.
            if (player != null) {
                ServerSidePanel.handleSyncRequest(player, packet.force);
            }
        });
        context.setPacketHandled(true);
    }
}
