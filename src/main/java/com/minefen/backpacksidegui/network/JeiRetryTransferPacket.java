/*
 * Carries no data: encode writes nothing and decode builds an empty record. Its handler calls
 * retryJeiTransfer on the client's main thread.
 */
package com.minefen.backpacksidegui.network;

import com.minefen.backpacksidegui.client.SideBackpackClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: the prefetch is done, retry the held JEI transfer click. */
public record JeiRetryTransferPacket() {

    public static void encode(JeiRetryTransferPacket packet, FriendlyByteBuf buf) {
    }

    public static JeiRetryTransferPacket decode(FriendlyByteBuf buf) {
        return new JeiRetryTransferPacket();
    }

    public static void handle(JeiRetryTransferPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the call off the network thread, and DistExecutor keeps the client
        // class from being reached on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> SideBackpackClient::retryJeiTransfer));
        context.setPacketHandled(true);
    }
}
