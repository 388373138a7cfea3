/*
 * Asks the server to open one of four utilities for a backpack slot. The two ints are written and
 * read in the same order, and the handler passes them to ServerSidePanel.handleOpenUtility on the
 * server thread when a sender is present.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.server.ServerSidePanel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client to server request to open a utility from the side panel. */
public record OpenUtilityPacket(int backpackSlot, int utilityType) {

    /**
     * Values used for utilityType; decode does not range-check them, so any int reaches the server
     * handler.
     */
    public static final int TYPE_CRAFTING = 0;
    public static final int TYPE_FURNACE = 1;
    public static final int TYPE_ANVIL = 2;
    public static final int TYPE_SMITHING = 3;

    public static void encode(OpenUtilityPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.backpackSlot);
        buf.m_130130_(packet.utilityType);
    }

    public static OpenUtilityPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads match encode's order: backpackSlot,
        // then utilityType.
        return new OpenUtilityPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(OpenUtilityPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player the request is dropped.
            if (player != null) {
                ServerSidePanel.handleOpenUtility(player, packet.backpackSlot, packet.utilityType);
            }
        });
        context.setPacketHandled(true);
    }
}
