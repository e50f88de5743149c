/*
 * Lets a requester block entity answer ForceCraftingRequester queries from a single remembered
 * request index. PlanStateForceStartMixin sets that index before submitting a plan and clears it
 * afterwards. Outside that window the index is -1, and every force-start query returns false.
 */
package com.pelvetia.mixins.merequester;

import appeng.api.networking.crafting.ICraftingPlan;

import com.pelvetia.compat.merequester.ForceStartRequest;
import com.pelvetia.compat.merequester.ForceStartRequesterHost;
import com.pelvetia.force.ForceCraftingRequester;
import com.almostreliable.merequester.requester.Request;
import com.almostreliable.merequester.requester.RequestManager;
import com.almostreliable.merequester.requester.RequesterBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Allows force starting a crafting plan while the request being submitted has its force-start
 * flag enabled.
 */
@Mixin(RequesterBlockEntity.class)
public abstract class RequesterBlockEntityForceStartMixin implements ForceCraftingRequester, ForceStartRequesterHost {
    /**
     * -1 means no submission is in progress.
     */
    @Unique
    private int pelvetia$submittingRequest = -1;

    @Shadow
    public abstract RequestManager getRequestManager();

    @Override
    public boolean pelvetia$canForceStartCrafting(ICraftingPlan plan) {
        int requestIndex = pelvetia$submittingRequest;
        // Checked against the current request count, because the index is stored and read at
        // different times; for example, index 5 with 5 requests fails.
        if (requestIndex < 0 || requestIndex >= getRequestManager().size()) {
            return false;
        }
        Request request = getRequestManager().get(requestIndex);
        // The plan is not inspected; the decision rests on the submitting request's flag, read
        // live rather than cached.
        return request instanceof ForceStartRequest forceStartRequest &&
                forceStartRequest.pelvetia$isForceStart();
    }

    @Override
    public void pelvetia$beginForceSubmit(int requestIndex) {
        pelvetia$submittingRequest = requestIndex;
    }

    @Override
    public void pelvetia$endForceSubmit() {
        pelvetia$submittingRequest = -1;
    }
}
