// Stand-in for NeoForge's PacketDistributor: only what this mod calls. Single player: a payload
// sent to the server goes through its registered codec and handler at once.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    @Nullable
    private static ServerPlayer serverPlayer;

    private static final IPayloadContext SERVER_CONTEXT = new IPayloadContext() {
        @Override
        public Player player() {
            return serverPlayer;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    };

    // The player whose server side receives what the client sends.
    public static void setServerPlayer(@Nullable ServerPlayer player) {
        serverPlayer = player;
    }

    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload) {
        var registration = (PayloadRegistrar.Registration<CustomPacketPayload>) PayloadRegistrar.PLAY_TO_SERVER.get(payload.type());
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        registration.handler().handle(registration.codec().decode(buffer), SERVER_CONTEXT);
    }
}
