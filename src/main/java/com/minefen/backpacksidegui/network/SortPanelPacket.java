/*
 * Carries a backpack slot and a sort mode from client to server, where ServerSidePanel.handleSort
 * runs on the server thread. Both ints are sent without range checks.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.server.ServerSidePanel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server request to sort a backpack's storage. */
public record SortPanelPacket(int backpackSlot, int sortMode) {

    public static void encode(SortPanelPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.backpackSlot);
        buf.m_130130_(packet.sortMode);
    }

    public static SortPanelPacket decode(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation reads backpackSlot before sortMode, matching encode.
        return new SortPanelPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SortPanelPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The request is ignored when there is no sending player.
            if (player != null) {
                ServerSidePanel.handleSort(player, packet.backpackSlot, packet.sortMode);
            }
        });
        context.setPacketHandled(true);
    }
}
