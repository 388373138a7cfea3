/*
 * Carries one utility's state to the client: up to sixteen item slots, each paired with a separate
 * integer count, plus furnace timing values, an anvil cost and an anvil name. encode writes the
 * fields in a fixed order, and decode must read them back in that same order. decode throws
 * DecoderException when a count or value falls outside its allowed range. handle queues the
 * decoded packet and passes it to the client-side receiver only on the client distribution.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.client.SideBackpackClient;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record UtilitySyncPacket(int utilityType, List<ItemStack> items, List<Integer> counts,
                                int furnaceLitTime, int furnaceLitDuration, int furnaceCookProgress,
                                 int furnaceCookTotal, int anvilCost, String anvilName) {

    /**
     * Upper bound on slots per packet: encode drops any extra entries, and decode rejects a larger
     * count.
     */
    private static final int MAX_ITEMS = 16;
    /**
     * Cap on a slot's real count: encode clamps to it, and decode refuses anything above it.
     */
    private static final int MAX_SAFE_COUNT = 1_000_000_000;

    public static void encode(UtilitySyncPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.utilityType);

        List<ItemStack> source = packet.items == null ? List.of() : packet.items;
        // Example: a list of 20 entries sends a count of 16 and only the first 16 entries.
        int count = Math.min(source.size(), MAX_ITEMS);
        buf.m_130130_(count);

        for (int i = 0; i < count; i++) {
            ItemStack original = source.get(i);
            // A null entry, or one for which m_41619_ holds, sends a real count of 0, which decode
            // turns back into ItemStack.f_41583_.
            int realCount = original == null || original.m_41619_()
                ? 0
                : Math.max(0, Math.min(MAX_SAFE_COUNT, original.m_41613_()));

            // The stack itself is sent with a vanilla-safe size; the real count follows separately
            ItemStack safeStack = original == null ? ItemStack.f_41583_ : original.m_41777_();
            if (!safeStack.m_41619_()) {
                // The copy's size is forced into the range 1 to min(64, m_41741_()). For example,
                // a real count of 500 is sent on the stack as 64 when m_41741_() gives 64, while
                // 500 travels in the integer written next.
                safeStack.m_41764_(Math.max(1, Math.min(realCount, Math.min(64, safeStack.m_41741_()))));
            }

            buf.m_130055_(safeStack);
            buf.m_130130_(realCount);
        }

        buf.m_130130_(Math.max(0, packet.furnaceLitTime));
        buf.m_130130_(Math.max(0, packet.furnaceLitDuration));
        buf.m_130130_(Math.max(0, packet.furnaceCookProgress));
        // Cook total is sent as at least 1, and decode raises it to 1 again, so the client never
        // receives a zero total.
        buf.m_130130_(Math.max(1, packet.furnaceCookTotal));
        buf.m_130130_(Math.max(0, packet.anvilCost));
        // The name is limited to 64 on both sides, and a null name is written as an empty string.
        buf.m_130072_(packet.anvilName == null ? "" : packet.anvilName, 64);
    }

    public static UtilitySyncPacket decode(FriendlyByteBuf buf) {
        int utilityType = buf.m_130242_();
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_ITEMS) {
            throw new DecoderException("Invalid utility item count: " + count);
        }
        List<ItemStack> items = new ArrayList<>(count);
        List<Integer> counts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ItemStack stack = buf.m_130267_();
            int realCount = buf.m_130242_();
            if (realCount < 0 || realCount > MAX_SAFE_COUNT) {
                throw new DecoderException("Invalid utility stack count: " + realCount);
            }

            // A zero count replaces whatever stack was read. A positive count needs a stack that
            // is not m_41619_, and it restores the real size that encode capped.
            if (realCount == 0) {
                stack = ItemStack.f_41583_;
            } else {
                if (stack.m_41619_()) {
                    throw new DecoderException("Missing utility stack for count: " + realCount);
                }
                stack.m_41764_(realCount);
            }

            items.add(stack);
            counts.add(realCount);
        }

        int lit = readNonNegative(buf, "furnace lit time");
        int litDuration = readNonNegative(buf, "furnace lit duration");
        int cook = readNonNegative(buf, "furnace cook progress");
        int cookTotal = readNonNegative(buf, "furnace cook total");
        int anvilCost = readNonNegative(buf, "anvil cost");

        String anvilName = buf.m_130136_(64);

        return new UtilitySyncPacket(
            utilityType,
            items,
            counts,
            lit,
            litDuration,
            cook,
            Math.max(1, cookTotal),
            anvilCost,
            anvilName
        );
    }

    /**
     * Reads one integer and throws DecoderException naming the field when the value is negative,
     * mirroring encode's clamping to zero.
     */
    private static int readNonNegative(FriendlyByteBuf buf, String name) {
        int value = buf.m_130242_();
        if (value < 0) {
            throw new DecoderException("Invalid " + name + ": " + value);
        }
        return value;
    }

    public static void handle(UtilitySyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work goes onto the context's queue, and DistExecutor keeps the client call from
        // running on any other distribution.
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                SideBackpackClient.receiveUtilitySync(packet)));
        context.setPacketHandled(true);
    }
}
