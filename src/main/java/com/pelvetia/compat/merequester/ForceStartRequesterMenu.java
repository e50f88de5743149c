package com.pelvetia.compat.merequester;

/** Updates a requester's state, including the force-start flag, through its menu. */
public interface ForceStartRequesterMenu {
    /**
     * Sets the enabled state and the force flag of request requestIndex of requester id in one call.
     */
    boolean pelvetia$updateRequesterState(long id, int requestIndex, boolean enabled, boolean force);
}
