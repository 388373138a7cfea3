/*
 * Builds and transfers a server-to-client snapshot of one backpack's storage for the side panel.
 * encode clamps slotCount and the item list to 216 entries and writes a visual stack plus a
 * separate real count per entry. decode mirrors the layout, rejects out-of-range sizes and counts,
 * and fills parallel items and counts lists. The handler queues SideBackpackClient.receiveSync on
 * the client only.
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

/**
 * Server &rarr; client snapshot of a backpack's storage. The stored count and a visual stack with a
 * render-safe count are sent separately. Networked as {boolean available, int slot, int slotCount,
 * String name, VarInt n, then n &times; { ItemStack visual, VarInt realCount }}, then one boolean per
 * utility in a fixed order.
 */
public record PanelSyncPacket(boolean available,
                              int backpackSlot,
                              int slotCount,
                              String displayName,
                              List<ItemStack> items,
                              List<Integer> counts,
                              boolean craftingUpgrade,
                              boolean furnaceUpgrade,
                              boolean anvilUpgrade,
                              boolean smithingUpgrade) {

    /** Defensive bound against malformed/hostile packets (count is a VarInt of attacker-chosen size). */
    private static final int MAX_ITEMS = 216;
    /**
     * Real counts are clamped to this value on write and rejected above it on read.
     */
    private static final int MAX_SAFE_COUNT = 1_000_000_000;

    /**
     * Snapshot with available false, backpackSlot -1, zero slots, an empty name, no items and
     * every upgrade flag false.
     */
    public static PanelSyncPacket empty() {
        return new PanelSyncPacket(false, -1, 0, "", List.of(), List.of(),
                false, false, false, false);
    }

    public static void encode(PanelSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.available);
        buf.m_130130_(packet.backpackSlot);
        // slotCount is clamped to 0 to 216 before writing, so decode's range check accepts any
        // value encode produced; example: 300 is sent as 216.
        buf.m_130130_(Math.max(0, Math.min(MAX_ITEMS, packet.slotCount)));
        // A null name is sent as "", with 128 as the maximum length passed to both write and read.
        buf.m_130072_(packet.displayName == null ? "" : packet.displayName, 128);
        List<ItemStack> source = packet.items == null ? List.of() : packet.items;
        int size = Math.min(source.size(), MAX_ITEMS);
        buf.m_130130_(size);
        for (int i = 0; i < size; i++) {
            ItemStack original = source.get(i);
            // A null entry, or one for which m_41619_() is true, gets realCount 0; entries are
            // written in list order, so index i still refers to the same storage position.
            int realCount = original == null || original.m_41619_() ? 0 : Math.max(0, Math.min(MAX_SAFE_COUNT, original.m_41613_()));

            // Send the stored amount separately; the ItemStack carries only a render-safe visual count.
            ItemStack safeStack = original == null ? ItemStack.f_41583_ : original.m_41777_();
            if (!safeStack.m_41619_()) {
                // The visual count is realCount limited to 1 through the smaller of 64 and
                // m_41741_(); example: 2,000 stored with m_41741_() at 16 shows 16.
                safeStack.m_41764_(Math.max(1, Math.min(realCount, Math.min(64, safeStack.m_41741_()))));
            }
            buf.m_130055_(safeStack);
            buf.m_130130_(realCount);
        }
        buf.writeBoolean(packet.craftingUpgrade);
        buf.writeBoolean(packet.furnaceUpgrade);
        buf.writeBoolean(packet.anvilUpgrade);
        buf.writeBoolean(packet.smithingUpgrade);
    }

    public static PanelSyncPacket decode(FriendlyByteBuf buf) {
        boolean available = buf.readBoolean();
        int backpackSlot = buf.m_130242_();
        int slotCount = buf.m_130242_();
        if (slotCount < 0 || slotCount > MAX_ITEMS) {
            throw new DecoderException("Invalid panel slot count: " + slotCount);
        }
        String displayName = buf.m_130136_(128);
        int size = buf.m_130242_();
        if (size < 0 || size > MAX_ITEMS) {
            throw new DecoderException("Invalid panel item count: " + size);
        }
        List<ItemStack> items = new ArrayList<>(size);
        List<Integer> counts = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ItemStack stack = buf.m_130267_();
            int realCount = buf.m_130242_();
            if (realCount < 0 || realCount > MAX_SAFE_COUNT) {
                throw new DecoderException("Invalid panel stack count: " + realCount);
            }
            // Zero-count entries become f_41583_ but are still added, keeping items and counts the
            // same length with matching indices.
            if (realCount == 0) {
                stack = ItemStack.f_41583_;
            } else {
                if (stack.m_41619_()) throw new DecoderException("Missing panel stack for count: " + realCount);
                stack.m_41764_(realCount);
            }
            items.add(stack);
            counts.add(realCount);
        }
        // Upgrade flags are read in the same fixed order encode writes them: crafting, furnace,
        // anvil, smithing.
        boolean craftingUpgrade = buf.readBoolean();
        boolean furnaceUpgrade = buf.readBoolean();
        boolean anvilUpgrade = buf.readBoolean();
        boolean smithingUpgrade = buf.readBoolean();
        return new PanelSyncPacket(available, backpackSlot, slotCount, displayName, items, counts,
                craftingUpgrade, furnaceUpgrade, anvilUpgrade, smithingUpgrade);
    }

    public static void handle(PanelSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Client-only handler; runs only on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> SideBackpackClient.receiveSync(packet)));
        context.setPacketHandled(true);
    }
}
