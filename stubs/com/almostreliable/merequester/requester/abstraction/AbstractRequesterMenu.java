// Stand-in for ME Requester's requester menu: the requesters an open screen shows, by id.
package com.almostreliable.merequester.requester.abstraction;

import com.almostreliable.merequester.requester.RequesterBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractRequesterMenu extends AbstractContainerMenu {
    private final Map<Long, RequestTracker> trackers = new HashMap<>();

    protected AbstractRequesterMenu(int containerId) {
        super(null, containerId);
    }

    public void addRequester(RequesterBlockEntity requester) {
        trackers.put(requester.getId(),
                new RequestTracker(requester.getId(), requester.getRequestManager().getRequests()));
    }

    @Nullable
    protected RequestTracker getRequestTracker(long id) {
        return trackers.get(id);
    }
}
