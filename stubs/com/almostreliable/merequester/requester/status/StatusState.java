// Stand-in for ME Requester's request status: where a request stands in its crafting cycle.
package com.almostreliable.merequester.requester.status;

public enum StatusState {
    IDLE,
    PLAN,
    LINK,
    MISSING;

    // The request can't be edited while its plan is calculated or its job runs.
    public boolean locksRequest() {
        return this == PLAN || this == LINK;
    }
}
