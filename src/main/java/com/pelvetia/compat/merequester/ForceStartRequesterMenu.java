package com.pelvetia.compat.merequester;

/** Updates a requester's state, including the force-start flag, through its menu. */
public interface ForceStartRequesterMenu {
    /**
     * Sets the amount, the craftable flag and the force flag of requester id in one call.
     */
    boolean pelvetia$updateRequesterState(long id, int amount, boolean craftable, boolean force);
}
