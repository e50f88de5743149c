/*
 * Implements ForceStartRequesterMenu on Merequester's menu so that one call sets a request's
 * enabled state and its force-start flag, then saves both. Every check runs before any change, and
 * a failed check returns false with nothing modified.
 */
package com.pelvetia.mixins.merequester;

import com.pelvetia.compat.merequester.ForceStartRequest;
import com.pelvetia.compat.merequester.ForceStartRequesterMenu;
import com.almostreliable.merequester.requester.Request;
import com.almostreliable.merequester.requester.abstraction.AbstractRequesterMenu;
import com.almostreliable.merequester.requester.abstraction.RequestTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Updates a request's state together with its force-start flag on the server side.
 */
@Mixin(AbstractRequesterMenu.class)
public abstract class AbstractRequesterMenuForceStartMixin implements ForceStartRequesterMenu {
    @Shadow
    protected abstract RequestTracker getRequestTracker(long requesterId);

    @Override
    public boolean pelvetia$updateRequesterState(long requesterId, int requestId, boolean state, boolean forceStart) {
        RequestTracker requestTracker = getRequestTracker(requesterId);
        // The tracker found must carry the id that was asked for; a mismatched or missing tracker
        // is rejected.
        if (requestTracker == null || requestTracker.getId() != requesterId) {
            return false;
        }

        var targetRequests = requestTracker.getServer();
        // Checked against the server-side list; for example, requestId 3 with 3 requests fails,
        // because valid indices run from 0 to 2.
        if (requestId < 0 || requestId >= targetRequests.size()) {
            return false;
        }

        Request request = targetRequests.get(requestId);
        // Rejects a request whose stored index disagrees with its slot, one whose client status
        // locks it, or one without the mixed-in flag.
        if (request.getIndex() != requestId ||
                request.getClientStatus().locksRequest() ||
                !(request instanceof ForceStartRequest forceStartRequest)) {
            return false;
        }

        request.updateState(state);
        forceStartRequest.pelvetia$setForceStart(forceStart);
        // Saved once, after both setters, so state and flag are persisted together.
        request.getRequesterReference().saveChanges();
        return true;
    }
}
