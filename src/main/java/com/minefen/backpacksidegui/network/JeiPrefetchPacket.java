/*
 * Carries groups of ingredient options from client to server for a backpack slot, and hands them
 * to ServerSidePanel.handleJeiPrefetch on the server thread. encode truncates groups and options
 * to fixed limits and writes each option as a visual stack followed by its required count. decode
 * re-applies the limits, restores each count and drops unusable options while keeping every group
 * in place.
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

/** Client to server prefetch request carrying groups of JEI ingredient options. */
public record JeiPrefetchPacket(int backpackSlot, List<List<ItemStack>> ingredientGroups) {

    /**
     * Limits shared by both sides: encode truncates to them and decode throws a DecoderException
     * above them.
     */
    private static final int MAX_GROUPS = 64;
    private static final int MAX_OPTIONS_PER_GROUP = 32;
    /**
     * The required count of an option is kept within 1 to 64 when written.
     */
    private static final int MAX_REQUIRED_COUNT = 64;

    public static void encode(JeiPrefetchPacket packet, FriendlyByteBuf buf) {
        // A null group list is sent as zero groups, and a null group is sent as zero options.
        List<List<ItemStack>> groups = packet.ingredientGroups == null ? List.of() : packet.ingredientGroups;
        int groupCount = Math.min(groups.size(), MAX_GROUPS);
        buf.m_130130_(packet.backpackSlot);
        buf.m_130130_(groupCount);
        for (int i = 0; i < groupCount; i++) {
            List<ItemStack> options = groups.get(i) == null ? List.of() : groups.get(i);
            int optionCount = Math.min(options.size(), MAX_OPTIONS_PER_GROUP);
            buf.m_130130_(optionCount);
            for (int j = 0; j < optionCount; j++) {
                // A null option is written as f_41583_ with realCount 0, so decode skips it.
                ItemStack stack = options.get(j) == null ? ItemStack.f_41583_ : options.get(j).m_41777_();
                // Examples: a count of 100 is sent as 64, and a non-empty stack with count 0 or
                // less is sent as 1.
                int realCount = stack.m_41619_() ? 0 : Math.max(1, Math.min(MAX_REQUIRED_COUNT, stack.m_41613_()));
                ItemStack safe = stack.m_41777_();
                if (!safe.m_41619_()) {
                    safe.m_41764_(Math.max(1, Math.min(realCount, Math.min(64, safe.m_41741_()))));
                }
                buf.m_130055_(safe);
                buf.m_130130_(realCount);
            }
        }
    }

    public static JeiPrefetchPacket decode(FriendlyByteBuf buf) {
        int backpackSlot = buf.m_130242_();
        int groupCount = readBoundedSize(buf, MAX_GROUPS, "JEI ingredient groups");
        List<List<ItemStack>> groups = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            int optionCount = readBoundedSize(buf, MAX_OPTIONS_PER_GROUP, "JEI ingredient options");
            List<ItemStack> options = new ArrayList<>(optionCount);
            for (int j = 0; j < optionCount; j++) {
                ItemStack stack = buf.m_130267_();
                int realCount = buf.m_130242_();
                if (realCount < 0 || realCount > MAX_REQUIRED_COUNT) {
                    throw new DecoderException("Invalid JEI ingredient count: " + realCount);
                }
                // Options whose stack has m_41619_() true, or whose count is 0, are not added, so
                // a group can come back shorter than sent or empty. The group itself is always
                // added, so group positions match the sender's.
                if (!stack.m_41619_() && realCount > 0) {
                    stack.m_41764_(realCount);
                    options.add(stack);
                }
            }
            groups.add(options);
        }
        return new JeiPrefetchPacket(backpackSlot, groups);
    }

    /**
     * Reads one size value and throws a DecoderException unless it lies in 0 to max; the name only
     * goes into the message.
     */
    private static int readBoundedSize(FriendlyByteBuf buf, int max, String name) {
        int size = buf.m_130242_();
        if (size < 0 || size > max) {
            throw new DecoderException("Invalid " + name + " size: " + size);
        }
        return size;
    }

    public static void handle(JeiPrefetchPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets without a sending player are ignored.
            if (player != null) {
                ServerSidePanel.handleJeiPrefetch(player, packet.backpackSlot, packet.ingredientGroups);
            }
        });
        context.setPacketHandled(true);
    }
}
