/*
 * Sends the stack held on the cursor from server to client, where it ends up in
 * SideBackpackClient.receiveCursorSync on the client's main thread. encode writes a visual stack
 * with a clamped count and then the real count as a separate int. decode reads both in that order
 * and puts the real count back onto the stack, so counts above the visual cap survive the round
 * trip.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.client.SideBackpackClient;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CursorSyncPacket(ItemStack carried) {

    /**
     * Counts are clamped to this value by encode, and decode rejects anything outside 0 to
     * 1,000,000,000.
     */
    private static final int MAX_SAFE_COUNT = 1_000_000_000;

    public static void encode(CursorSyncPacket packet, FriendlyByteBuf buf) {
        // A null carried stack is written as ItemStack.f_41583_.
        ItemStack original = packet.carried == null ? ItemStack.f_41583_ : packet.carried;
        // Example: a carried count of 5,000 is sent as realCount 5000, and a negative count
        // becomes 0; when m_41619_() is true the count is 0.
        int realCount = original.m_41619_() ? 0 : Math.max(0, Math.min(MAX_SAFE_COUNT, original.m_41613_()));

        // Full stored count is sent separately; the ItemStack carries only a vanilla-safe visual count.
        ItemStack safeStack = original.m_41777_();
        if (!safeStack.m_41619_()) {
            // The visual count is realCount clamped to at least 1 and at most the smaller of 64
            // and m_41741_(); with realCount 5000 and m_41741_() returning 16, it becomes 16.
            safeStack.m_41764_(Math.max(1, Math.min(realCount, Math.min(64, safeStack.m_41741_()))));
        }
        buf.m_130055_(safeStack);
        buf.m_130130_(realCount);
    }

    public static CursorSyncPacket decode(FriendlyByteBuf buf) {
        ItemStack stack = buf.m_130267_();
        int realCount = buf.m_130242_();
        if (realCount < 0 || realCount > MAX_SAFE_COUNT) {
            throw new DecoderException("Invalid cursor stack count: " + realCount);
        }
        // A zero count decodes to f_41583_ whatever stack arrived, while a positive count with a
        // stack for which m_41619_() is true is rejected.
        if (realCount == 0) {
            stack = ItemStack.f_41583_;
        } else {
            if (stack.m_41619_()) {
                throw new DecoderException("Missing cursor stack for count: " + realCount);
            }
            stack.m_41764_(realCount);
        }
        return new CursorSyncPacket(stack);
    }

    public static void handle(CursorSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued onto the main thread, and DistExecutor runs the receiver only when on
        // the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> SideBackpackClient.receiveCursorSync(packet.carried())));
        context.setPacketHandled(true);
    }
}
