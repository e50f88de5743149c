/*
 * Per-request force-start flag, read and written through prefixed accessor methods.
 */
package com.pelvetia.compat.merequester;

/** Request-local force-start flag. */
public interface ForceStartRequest {
    boolean pelvetia$isForceStart();

    void pelvetia$setForceStart(boolean forceStart);
}
