package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.server.ServerSidePanel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Requests a quick transfer between a panel slot and a menu slot for a backpack. Three ints and a
 * double-click flag are written and read in the same order, and the handler passes them to
 * ServerSidePanel.handleQuickTransfer on the server thread when there is a sending player.
 */
public record QuickTransferPacket(
        int backpackSlot,
        int panelSlot,
        int menuSlot,
        boolean menuDoubleClick) {

    /**
     * The write order here must match the read order in decode.
     */
    public static void encode(QuickTransferPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.backpackSlot);
        buffer.m_130130_(packet.panelSlot);
        buffer.m_130130_(packet.menuSlot);
        buffer.writeBoolean(packet.menuDoubleClick);
    }

    public static QuickTransferPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the fields are read in encode's order; no
        // values are range-checked.
        return new QuickTransferPacket(
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean());
    }

    public static void handle(
            QuickTransferPacket packet,
            Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();

            // The transfer is skipped when no sending player is attached to the context.
            if (player != null) {
                ServerSidePanel.handleQuickTransfer(
                        player,
                        packet.backpackSlot,
                        packet.panelSlot,
                        packet.menuSlot,
                        packet.menuDoubleClick);
            }
        });

        context.setPacketHandled(true);
    }
}
