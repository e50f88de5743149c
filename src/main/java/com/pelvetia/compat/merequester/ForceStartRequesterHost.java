package com.pelvetia.compat.merequester;

/** Brackets a forced submit on the requester host. */
public interface ForceStartRequesterHost {
    /**
     * Calls are paired: begin before the forced submit with the player's id, end after it.
     */
    void pelvetia$beginForceSubmit(int playerId);

    void pelvetia$endForceSubmit();
}
