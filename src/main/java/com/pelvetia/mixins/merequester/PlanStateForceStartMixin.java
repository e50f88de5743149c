/*
 * Carries one request's force-start flag through a single PlanState.handle call. The head
 * injection looks up the request at the given index and copies its flag into a field on this
 * PlanState. It also tells the requester host which index is being submitted, or -1 when the flag
 * is off. The redirect then treats missing items as absent while the field is true, and the return
 * injection clears both the host and the field. Because the field lives on the PlanState instance,
 * begin and end must bracket each handle call.
 */
package com.pelvetia.mixins.merequester;

import appeng.api.stacks.KeyCounter;

import com.pelvetia.compat.merequester.ForceStartRequest;
import com.pelvetia.compat.merequester.ForceStartRequesterHost;
import com.almostreliable.merequester.requester.Request;
import com.almostreliable.merequester.requester.RequesterBlockEntity;
import com.almostreliable.merequester.requester.status.PlanState;
import com.almostreliable.merequester.requester.status.StatusState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets an enabled force-start request pass the missing-items check when submitting its crafting
 * plan, and marks the request on the host while the plan is handled.
 */
@Mixin(PlanState.class)
public abstract class PlanStateForceStartMixin {
    /**
     * True only between the head and return injections of handle.
     */
    @Unique
    private boolean pelvetia$forceStart;

    @Inject(method = "handle", at = @At("HEAD"), require = 1)
    private void pelvetia$beginSubmit(
            RequesterBlockEntity requester,
            int index,
            CallbackInfoReturnable<StatusState> cir) {
        Request request = requester.getRequestManager().get(index);
        pelvetia$forceStart = request instanceof ForceStartRequest forceStartRequest &&
                forceStartRequest.pelvetia$isForceStart();
        if (requester instanceof ForceStartRequesterHost host) {
            // Passing -1 makes the host's own force-start query fail its range check.
            host.pelvetia$beginForceSubmit(pelvetia$forceStart ? index : -1);
        }
    }

    @Redirect(
            method = "handle",
            at = @At(value = "INVOKE", target = "Lappeng/api/stacks/KeyCounter;isEmpty()Z"),
            require = 1)
    private boolean pelvetia$allowForceStart(KeyCounter missingItems) {
        // When true, handle proceeds as if nothing were missing; with the flag off, the original
        // emptiness result stands.
        return pelvetia$forceStart || missingItems.isEmpty();
    }

    @Inject(method = "handle", at = @At("RETURN"), require = 1)
    private void pelvetia$endSubmit(
            RequesterBlockEntity requester,
            int index,
            CallbackInfoReturnable<StatusState> cir) {
        if (requester instanceof ForceStartRequesterHost host) {
            host.pelvetia$endForceSubmit();
        }
        // Reset so a later handle call cannot reuse this request's flag.
        pelvetia$forceStart = false;
    }
}
