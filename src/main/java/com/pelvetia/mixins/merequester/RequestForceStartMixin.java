/*
 * Stores a force-start flag on each Merequester Request and keeps it in step with the request's
 * lifecycle. The flag is written into the tag serializeNBT returns, read back at the end of
 * deserializeNBT, counted as a difference by isDifferent and cleared by resetSlot. The
 * ForceStartRequest accessors expose it to the menu, plan and block entity mixins.
 */
package com.pelvetia.mixins.merequester;

import com.pelvetia.compat.merequester.ForceStartRequest;
import com.almostreliable.merequester.requester.Request;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the force-start flag to Merequester's existing request NBT. Resetting a request's slot
 * clears the flag.
 */
@Mixin(Request.class)
public abstract class RequestForceStartMixin implements ForceStartRequest {
    /**
     * Key under which the flag is saved beside the request's own fields.
     */
    @Unique
    private static final String PELVETIA_FORCE_START_TAG = "pelvetia_force";

    @Unique
    private boolean pelvetia$forceStart;

    @Inject(method = "serializeNBT(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;",
            at = @At("RETURN"),
            require = 1)
    private void pelvetia$writeForceStart(
            HolderLookup.Provider provider,
            CallbackInfoReturnable<CompoundTag> cir) {
        // Writes into the returned tag object itself, so callers receive the tag with the flag
        // already added.
        cir.getReturnValue().putBoolean(PELVETIA_FORCE_START_TAG, pelvetia$forceStart);
    }

    @Inject(method = "deserializeNBT(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)V",
            at = @At("TAIL"),
            require = 1)
    private void pelvetia$readForceStart(
            HolderLookup.Provider provider,
            CompoundTag nbt,
            CallbackInfo ci) {
        // CompoundTag.getBoolean yields false when the key is absent, so a tag saved without it
        // loads as not forced.
        pelvetia$forceStart = nbt.getBoolean(PELVETIA_FORCE_START_TAG);
    }

    @Inject(method = "isDifferent", at = @At("RETURN"), cancellable = true, require = 1)
    private void pelvetia$compareForceStart(
            Request clientRequest,
            CallbackInfoReturnable<Boolean> cir) {
        // Only turns a false result into true. For example, if the original comparison found no
        // difference but the client copy has the flag set and this one does not, the request is
        // reported as different. A client request without the mixed-in interface leaves the result
        // unchanged.
        if (!cir.getReturnValue() &&
                clientRequest instanceof ForceStartRequest clientForceStartRequest &&
                clientForceStartRequest.pelvetia$isForceStart() != pelvetia$forceStart) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "resetSlot", at = @At("TAIL"), require = 1)
    private void pelvetia$resetForceStart(CallbackInfo ci) {
        // Clearing here means a reset slot starts with the flag off, the same as a tag loaded
        // without the key.
        pelvetia$forceStart = false;
    }

    @Override
    public boolean pelvetia$isForceStart() {
        return pelvetia$forceStart;
    }

    @Override
    public void pelvetia$setForceStart(boolean forceStart) {
        pelvetia$forceStart = forceStart;
    }
}
