// Stand-in for ME Requester's client-side reference to a requester on the server.
package com.almostreliable.merequester.client.abstraction;

import com.almostreliable.merequester.requester.abstraction.RequestHost;

public class RequesterReference implements RequestHost {
    private final long requesterId;

    public RequesterReference(long requesterId) {
        this.requesterId = requesterId;
    }

    public long getRequesterId() {
        return requesterId;
    }

    // The client holds a copy only; the server saves the requester.
    @Override
    public void saveChanges() {
    }
}
