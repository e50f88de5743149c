// Stand-in for ME Requester's request manager: the fixed slots of one requester.
package com.almostreliable.merequester.requester;

import com.almostreliable.merequester.requester.abstraction.RequestHost;

import java.util.ArrayList;
import java.util.List;

public class RequestManager {
    private final List<Request> requests = new ArrayList<>();

    RequestManager(RequestHost host, int size) {
        for (int i = 0; i < size; i++) {
            requests.add(new Request(host, i));
        }
    }

    public int size() {
        return requests.size();
    }

    public Request get(int index) {
        return requests.get(index);
    }

    public List<Request> getRequests() {
        return requests;
    }
}
