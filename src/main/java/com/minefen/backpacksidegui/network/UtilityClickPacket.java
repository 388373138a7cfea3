/*
 * Sends an action on a utility slot, such as a sync request, a click, a double-collect or a drag,
 * from client to server. encode writes five ints, a drag list of at most 16 entries, then the
 * carried stack as a visual copy plus a separate real count. decode checks the list size and
 * count, restores the carried count, and the handler passes everything to
 * ServerSidePanel.handleUtilityAction on the server thread.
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

/** Utility slot action from the side panel, sent with the client's carried stack. */
public record UtilityClickPacket(int backpackSlot, int utilityType, int slot, int mouseButton, int action,
                                 List<Integer> dragSlots, ItemStack clientCarried) {

    /**
     * Values for action; decode accepts any int here and leaves interpretation to the server
     * handler.
     */
    public static final int ACTION_REQUEST_SYNC = 0;
    public static final int ACTION_CLICK_SLOT = 1;
    public static final int ACTION_DOUBLE_COLLECT = 2;
    public static final int ACTION_DRAG_DISTRIBUTE = 3;

    /**
     * encode cuts drag lists to 16 entries and decode throws on a larger size.
     */
    private static final int MAX_DRAG_SLOTS = 16;
    private static final int MAX_SAFE_COUNT = 1_000_000_000;

    public static void encode(UtilityClickPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.backpackSlot);
        buf.m_130130_(packet.utilityType);
        buf.m_130130_(packet.slot);
        buf.m_130130_(packet.mouseButton);
        buf.m_130130_(packet.action);
        // A null list is sent as size 0, and null entries are written as -1.
        List<Integer> slots = packet.dragSlots == null ? List.of() : packet.dragSlots;
        int size = Math.min(slots.size(), MAX_DRAG_SLOTS);
        buf.m_130130_(size);
        for (int i = 0; i < size; i++) {
            Integer rawSlot = slots.get(i);
            buf.m_130130_(rawSlot == null ? -1 : rawSlot);
        }
        // A null carried stack is written as f_41583_ with realCount 0.
        ItemStack stack = packet.clientCarried == null ? ItemStack.f_41583_ : packet.clientCarried.m_41777_();
        int realCount = stack.m_41619_() ? 0 : Math.max(0, Math.min(MAX_SAFE_COUNT, stack.m_41613_()));
        // Only the visual count is reduced, to between 1 and the smaller of 64 and m_41741_(); the
        // real count follows it. Example: real 500 gives a visual count of at most 64.
        if (!stack.m_41619_()) stack.m_41764_(Math.max(1, Math.min(realCount, Math.min(64, stack.m_41741_()))));
        buf.m_130055_(stack);
        buf.m_130130_(realCount);
    }

    public static UtilityClickPacket decode(FriendlyByteBuf buf) {
        int backpackSlot = buf.m_130242_();
        int utilityType = buf.m_130242_();
        int slot = buf.m_130242_();
        int mouseButton = buf.m_130242_();
        int action = buf.m_130242_();
        // The size is checked before any allocation, so a value outside 0 to 16 fails at once.
        int size = buf.m_130242_();
        if (size < 0 || size > MAX_DRAG_SLOTS) {
            throw new DecoderException("Invalid utility drag slot count: " + size);
        }
        List<Integer> dragSlots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            dragSlots.add(buf.m_130242_());
        }
        ItemStack stack = buf.m_130267_();
        int realCount = buf.m_130242_();
        if (realCount < 0 || realCount > MAX_SAFE_COUNT) {
            throw new DecoderException("Invalid utility carried count: " + realCount);
        }
        // A zero count decodes to f_41583_; a positive count arriving with a stack for which
        // m_41619_() is true throws a DecoderException.
        if (realCount == 0) {
            stack = ItemStack.f_41583_;
        } else {
            if (stack.m_41619_()) {
                throw new DecoderException("Missing utility carried stack for count: " + realCount);
            }
            stack.m_41764_(realCount);
        }
        return new UtilityClickPacket(backpackSlot, utilityType, slot, mouseButton, action, dragSlots, stack);
    }

    public static void handle(UtilityClickPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The action is dropped when there is no sending player.
            if (player != null) {
                ServerSidePanel.handleUtilityAction(player, packet.backpackSlot, packet.utilityType, packet.slot,
                        packet.mouseButton, packet.action, packet.dragSlots, packet.clientCarried);
            }
        });
        context.setPacketHandled(true);
    }
}
