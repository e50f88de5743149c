// Stand-in for ME Requester's requester: keeps the requested amounts in ME storage through AE2 crafting.
package com.almostreliable.merequester.requester;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.me.Grid;

import com.almostreliable.merequester.requester.abstraction.RequestHost;
import com.almostreliable.merequester.requester.status.PlanState;
import com.almostreliable.merequester.requester.status.StatusState;

import net.minecraft.world.level.Level;

public class RequesterBlockEntity implements ICraftingRequester, ICraftingSimulationRequester, RequestHost {
    private final long id;
    private final IGridNode node;
    private final IActionSource source = IActionSource.empty();
    private final RequestManager requestManager;
    private final PlanState[] plans;
    private boolean changed;

    // Joins the grid, which ticks the requester on every server tick.
    public RequesterBlockEntity(long id, Grid grid, int size) {
        this.id = id;
        this.requestManager = new RequestManager(this, size);
        this.plans = new PlanState[size];
        this.node = grid.addNode(this, null, this::tick);
    }

    /** One server tick: plans what an enabled request lacks and follows each plan until submitted. */
    public void tick() {
        for (int i = 0; i < requestManager.size(); i++) {
            Request request = requestManager.get(i);
            boolean lacking = request.getState() && request.getKey() != null
                    && getStored(request.getKey()) < request.getAmount();
            request.clientStatus = switch (request.clientStatus) {
                case IDLE, MISSING -> lacking ? (plans[i] = new PlanState()).handle(this, i) : StatusState.IDLE;
                case PLAN -> plans[i].handle(this, i);
                // The job is done once storage holds the amount again.
                case LINK -> lacking ? StatusState.LINK : StatusState.IDLE;
            };
        }
    }

    public long getStored(AEKey key) {
        return getGrid().getStorageService().getInventory().extract(key, Long.MAX_VALUE, Actionable.SIMULATE, source);
    }

    public long getId() {
        return id;
    }

    public IGrid getGrid() {
        return node.getGrid();
    }

    public Level getLevel() {
        return node.getLevel();
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    @Override
    public IActionSource getActionSource() {
        return source;
    }

    // Marks the block entity for saving; the world saves it later.
    @Override
    public void saveChanges() {
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }
}
