// Stand-in for Forge's SimpleChannel: a loopback in one JVM; every message is encoded, decoded and handled on the other side.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Registration<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                   Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final List<Registration<?>> registrations = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255 || registrations.stream().anyMatch(r -> r.index() == index || r.type() == type)) {
            throw new IllegalArgumentException("Bad message index " + index + " for " + type + " on " + name);
        }
        registrations.add(new Registration<>(index, type, encoder, decoder, handler, direction));
    }

    public <M> void sendToServer(M message) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection != null) {
            // The server handler runs at once on the calling thread, with the client connection's
            // server player as sender, where Forge sends the packet over the network and handles
            // it on a network thread.
            deliver(message, NetworkDirection.PLAY_TO_SERVER, connection.server);
        }
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Only a target that is this client's own server player gets the message; any other target
        // is dropped without error, whereas Forge sends to the players the target names.
        if (connection != null && connection.server == target.target()) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        Registration<M> sent = (Registration<M>) registrations.stream().filter(r -> r.type() == message.getClass()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name));
        buf.writeByte(sent.index());
        sent.encoder().accept(message, buf);

        int index = buf.readByte() & 255;
        Registration<Object> received = (Registration<Object>) registrations.stream().filter(r -> r.index() == index)
                .findFirst().orElseThrow();
        if (received.direction().isPresent() && received.direction().get() != direction) {
            throw new IllegalStateException(received.type() + " may not be sent " + direction);
        }
        Object decoded = received.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        received.handler().accept(decoded, () -> context);
    }
}
