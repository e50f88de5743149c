// Stand-in for ME Requester's request tracker: one requester's requests as a menu sees them.
package com.almostreliable.merequester.requester.abstraction;

import com.almostreliable.merequester.requester.Request;

import java.util.List;

public class RequestTracker {
    private final long id;
    private final List<Request> server;

    public RequestTracker(long id, List<Request> server) {
        this.id = id;
        this.server = server;
    }

    public long getId() {
        return id;
    }

    public List<Request> getServer() {
        return server;
    }
}
