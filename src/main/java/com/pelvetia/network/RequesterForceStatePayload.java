/*
 * Carries a client's change to one request of a requester: its container id, requester id, request
 * index and the enabled and force-start flags. The codec writes the five fields in declaration
 * order, as variable-length integers and booleans, and rebuilds the record through its
 * constructor. On the server, handling is queued onto the main thread. It only applies when the
 * sender is a server player whose open menu has the same container id and implements
 * ForceStartRequesterMenu.
 */
package com.pelvetia.network;

import com.pelvetia.compat.merequester.ForceStartRequesterMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record RequesterForceStatePayload(
        int containerId,
        long requesterId,
        int requestIndex,
        boolean enabled,
        boolean forceStart) implements CustomPacketPayload {
    public static final Type<RequesterForceStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvetia", "requester_force_state"));

    public static final StreamCodec<FriendlyByteBuf, RequesterForceStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RequesterForceStatePayload::containerId,
            ByteBufCodecs.VAR_LONG, RequesterForceStatePayload::requesterId,
            ByteBufCodecs.VAR_INT, RequesterForceStatePayload::requestIndex,
            ByteBufCodecs.BOOL, RequesterForceStatePayload::enabled,
            ByteBufCodecs.BOOL, RequesterForceStatePayload::forceStart,
            RequesterForceStatePayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequesterForceStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // A payload aimed at a menu the player has since closed is dropped.
            if (player.containerMenu.containerId != payload.containerId()) {
                return;
            }
            // Other menu types with a matching id are left untouched.
            if (player.containerMenu instanceof ForceStartRequesterMenu menu) {
                menu.pelvetia$updateRequesterState(
                        payload.requesterId(),
                        payload.requestIndex(),
                        payload.enabled(),
                        payload.forceStart());
            }
        });
    }
}
