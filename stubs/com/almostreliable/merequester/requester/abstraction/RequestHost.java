// Stand-in for ME Requester's request host: what holds a request and saves it.
package com.almostreliable.merequester.requester.abstraction;

public interface RequestHost {
    void saveChanges();
}
