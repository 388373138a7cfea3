/*
 * Sends a click, double-collect or drag on a panel storage slot from client to server, together
 * with the stack the client believes it carries. encode writes five ints and a bounded list of
 * drag slots, then a visual stack followed by the real carried count. decode checks the list size
 * and the count, rebuilds the carried stack and the handler passes all fields to
 * ServerSidePanel.handlePanelAction on the server thread.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.server.ServerSidePanel;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record PanelClickPacket(int backpackSlot, int storageSlot, int mouseButton, int action, List<Integer> dragSlots, ItemStack clientCarried) {

    /**
     * Values for action; decode does not check them against this set.
     */
    public static final int ACTION_CLICK = 0;
    public static final int ACTION_DOUBLE_COLLECT = 1;
    public static final int ACTION_DRAG_DISTRIBUTE = 2;

    /**
     * The drag list is cut to this many entries by encode, and decode rejects larger sizes.
     */
    private static final int MAX_DRAG_SLOTS = 216;
    private static final int MAX_SAFE_COUNT = 1_000_000_000;

    public static void encode(PanelClickPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.backpackSlot);
        buf.m_130130_(packet.storageSlot);
        buf.m_130130_(packet.mouseButton);
        buf.m_130130_(packet.action);
        // A null list is sent as size 0; entries beyond 216 are dropped and null entries are
        // written as -1.
        List<Integer> slots = packet.dragSlots == null ? List.of() : packet.dragSlots;
        int size = Math.min(slots.size(), MAX_DRAG_SLOTS);
        buf.m_130130_(size);
        for (int i = 0; i < size; i++) {
            Integer slot = slots.get(i);
            buf.m_130130_(slot == null ? -1 : slot);
        }
        ItemStack carried = packet.clientCarried == null ? ItemStack.f_41583_ : packet.clientCarried;
        // The carried count is clamped to 0 to 1,000,000,000 and is 0 when m_41619_() is true.
        int realCount = carried.m_41619_() ? 0 : Math.max(0, Math.min(MAX_SAFE_COUNT, carried.m_41613_()));
        ItemStack safe = carried.m_41777_();
        if (!safe.m_41619_()) {
            // The visual count lies between 1 and the smaller of 64 and m_41741_(); example: real
            // 300 with m_41741_() at 64 gives 64.
            safe.m_41764_(Math.max(1, Math.min(realCount, Math.min(64, safe.m_41741_()))));
        }
        buf.m_130055_(safe);
        buf.m_130130_(realCount);
    }

    public static PanelClickPacket decode(FriendlyByteBuf buf) {
        int backpackSlot = buf.m_130242_();
        int storageSlot = buf.m_130242_();
        int mouseButton = buf.m_130242_();
        int action = buf.m_130242_();
        int size = readBoundedSize(buf, MAX_DRAG_SLOTS, "panel drag slots");
        List<Integer> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Drag slot values are read as is, including -1 entries from nulls; no range check is
            // made here.
            slots.add(buf.m_130242_());
        }
        ItemStack carried = buf.m_130267_();
        int realCount = buf.m_130242_();
        if (realCount < 0 || realCount > MAX_SAFE_COUNT) {
            throw new DecoderException("Invalid carried stack count: " + realCount);
        }
        // A zero count decodes to f_41583_, and a positive count with a stack for which m_41619_()
        // is true throws.
        if (realCount == 0) {
            carried = ItemStack.f_41583_;
        } else {
            if (carried.m_41619_()) {
                throw new DecoderException("Missing carried stack for count: " + realCount);
            }
            carried.m_41764_(realCount);
        }
        return new PanelClickPacket(backpackSlot, storageSlot, mouseButton, action, slots, carried);
    }

    private static int readBoundedSize(FriendlyByteBuf buf, int max, String name) {
        int size = buf.m_130242_();
        if (size < 0 || size > max) {
            throw new DecoderException("Invalid " + name + " size: " + size);
        }
        return size;
    }

    public static void handle(PanelClickPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The action is dropped when there is no sending player.
            if (player != null) {
                ServerSidePanel.handlePanelAction(player, packet.backpackSlot, packet.storageSlot, packet.mouseButton,
                        packet.action, packet.dragSlots, packet.clientCarried);
            }
        });
        context.setPacketHandled(true);
    }
}
