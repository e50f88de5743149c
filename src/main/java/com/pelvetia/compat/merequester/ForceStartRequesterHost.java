package com.pelvetia.compat.merequester;

/** Brackets a forced submit on the requester host. */
public interface ForceStartRequesterHost {
    /**
     * Calls are paired: begin before the submit with the request's index (-1: none), end after it.
     */
    void pelvetia$beginForceSubmit(int requestIndex);

    void pelvetia$endForceSubmit();
}
