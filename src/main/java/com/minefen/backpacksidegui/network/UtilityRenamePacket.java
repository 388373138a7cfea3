/*
 * Carries a backpack utility rename request to the server. encode writes slot, type and text,
 * decode reads them back in that order, and handle applies the rename for the sender on the work
 * queue.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.server.ServerSidePanel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UtilityRenamePacket(int backpackSlot, int utilityType, String renameText) {

    public static void encode(UtilityRenamePacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.backpackSlot);
        buf.m_130130_(packet.utilityType);
        // A null rename text is sent as an empty string, and this 64 limit must match decode's.
        buf.m_130072_(packet.renameText == null ? "" : packet.renameText, 64);
    }

    public static UtilityRenamePacket decode(FriendlyByteBuf buf) {
        // Arguments run left to right, so the reads fill backpackSlot then utilityType, mirroring
        // encode.
        return new UtilityRenamePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(64));
    }

    public static void handle(UtilityRenamePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // With no sending player, the request is dropped.
            if (sender != null) {
                ServerSidePanel.handleUtilityRename(sender, packet.backpackSlot, packet.utilityType, packet.renameText);
            }
        });
        context.setPacketHandled(true);
    }
}
