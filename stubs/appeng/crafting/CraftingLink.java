// Stand-in for AE2's CraftingLink: ties a running job to the machine that asked for it.
package appeng.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.stacks.AEKey;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.StorageService;

import org.jetbrains.annotations.Nullable;

public class CraftingLink implements ICraftingLink {
    @Nullable
    private final ICraftingRequester requester;
    private final CraftingCPUCluster cpu;
    private boolean done;

    public CraftingLink(@Nullable ICraftingRequester requester, CraftingCPUCluster cpu) {
        this.requester = requester;
        this.cpu = cpu;
    }

    // No machine waits for the output: a player's request, or a job reloaded from NBT.
    public boolean isStandalone() {
        return requester == null;
    }

    // The requesters here stock themselves from the network, so crafted items are stored there,
    // past the crafting CPUs (which must not count them again).
    public long insert(AEKey what, long amount, Actionable mode) {
        var grid = cpu.getGrid();
        return grid == null ? 0 : ((StorageService) grid.getStorageService()).store(what, amount, mode);
    }

    public boolean isDone() {
        return done;
    }

    public void markDone() {
        done = true;
    }
}
