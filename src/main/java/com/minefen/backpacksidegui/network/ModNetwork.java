/*
 * register runs from the mod constructor, before any send, and ties each packet type to a numeric
 * id and a direction. Eight packets go client to server and four go server to client. The client
 * sends through sendToServer, and server code uses the per-player wrappers, which all route
 * through sendTo.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.BackpackSideGuiMod;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mod's one channel: every packet with its encode/decode/handle, and the sends the server and client use. */
public final class ModNetwork {
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Both accept predicates compare the peer's version string with "1", so a peer reporting any
     * other string is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(BackpackSideGuiMod.MOD_ID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    private ModNetwork() {
    }

    public static void register() {
        // The direction restricts which side accepts each packet.
        Optional<NetworkDirection> toServer = Optional.of(NetworkDirection.PLAY_TO_SERVER);
        Optional<NetworkDirection> toClient = Optional.of(NetworkDirection.PLAY_TO_CLIENT);
        // Ids follow registration order from 0, so SyncRequestPacket is 0 and
        // JeiRetryTransferPacket is 11. Both sides must register the same packets in the same
        // order, and appending a new packet keeps the existing ids.
        int id = 0;
        CHANNEL.registerMessage(id++, SyncRequestPacket.class, SyncRequestPacket::encode, SyncRequestPacket::decode, SyncRequestPacket::handle, toServer);
        CHANNEL.registerMessage(id++, PanelClickPacket.class, PanelClickPacket::encode, PanelClickPacket::decode, PanelClickPacket::handle, toServer);
        CHANNEL.registerMessage(id++, QuickTransferPacket.class, QuickTransferPacket::encode, QuickTransferPacket::decode, QuickTransferPacket::handle, toServer);
        CHANNEL.registerMessage(id++, SortPanelPacket.class, SortPanelPacket::encode, SortPanelPacket::decode, SortPanelPacket::handle, toServer);
        CHANNEL.registerMessage(id++, OpenUtilityPacket.class, OpenUtilityPacket::encode, OpenUtilityPacket::decode, OpenUtilityPacket::handle, toServer);
        CHANNEL.registerMessage(id++, UtilityClickPacket.class, UtilityClickPacket::encode, UtilityClickPacket::decode, UtilityClickPacket::handle, toServer);
        CHANNEL.registerMessage(id++, UtilityRenamePacket.class, UtilityRenamePacket::encode, UtilityRenamePacket::decode, UtilityRenamePacket::handle, toServer);
        CHANNEL.registerMessage(id++, JeiPrefetchPacket.class, JeiPrefetchPacket::encode, JeiPrefetchPacket::decode, JeiPrefetchPacket::handle, toServer);
        CHANNEL.registerMessage(id++, PanelSyncPacket.class, PanelSyncPacket::encode, PanelSyncPacket::decode, PanelSyncPacket::handle, toClient);
        CHANNEL.registerMessage(id++, UtilitySyncPacket.class, UtilitySyncPacket::encode, UtilitySyncPacket::decode, UtilitySyncPacket::handle, toClient);
        CHANNEL.registerMessage(id++, CursorSyncPacket.class, CursorSyncPacket::encode, CursorSyncPacket::decode, CursorSyncPacket::handle, toClient);
        CHANNEL.registerMessage(id++, JeiRetryTransferPacket.class, JeiRetryTransferPacket::encode, JeiRetryTransferPacket::decode, JeiRetryTransferPacket::handle, toClient);
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    private static void sendTo(ServerPlayer player, Object packet) {
        // Targets only the given player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendPanelSync(ServerPlayer player, PanelSyncPacket packet) {
        sendTo(player, packet);
    }

    /**
     * The values pass straight into a new UtilitySyncPacket in the record's order.
     */
    public static void sendUtilitySync(ServerPlayer player, int utilityType, List<ItemStack> stacks, List<Integer> counts,
                                       int litTime, int litDuration, int cookProgress, int cookTotal,
                                       int anvilCost, String anvilName) {
        sendTo(player, new UtilitySyncPacket(utilityType, stacks, counts, litTime, litDuration, cookProgress, cookTotal,
                anvilCost, anvilName));
    }

    /**
     * Sent once the server finishes a JEI prefetch, so the client replays its held click.
     */
    public static void sendJeiRetryTransfer(ServerPlayer player) {
        sendTo(player, new JeiRetryTransferPacket());
    }

    /**
     * Pushes the server's carried stack to the client, where it reaches receiveCursorSync.
     */
    public static void sendCursorSync(ServerPlayer player, ItemStack carried) {
        sendTo(player, new CursorSyncPacket(carried));
    }
}
