// Stand-in for AE2's crafting CPU: storage, co-processors and the logic that runs its job.
package appeng.me.cluster.implementations;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.GenericStack;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.Grid;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CraftingCPUCluster implements ICraftingCPU {
    private final CraftingCpuLogic craftingLogic = new CraftingCpuLogic(this);
    private final IGridNode node;
    private final long storageBytes;
    private final int coProcessors;
    private final IActionSource src = IActionSource.empty();
    @Nullable
    private GenericStack finalOutput;
    @Nullable
    private IActionSource preferredSource;

    // Builds the CPU and joins it to the grid.
    public CraftingCPUCluster(Grid grid, long storageBytes, int coProcessors) {
        this.storageBytes = storageBytes;
        this.coProcessors = coProcessors;
        this.node = grid.addNode(this, this, null);
    }

    public CraftingCpuLogic getLogic() {
        return craftingLogic;
    }

    // A stand-in CPU is never broken: it stays formed and on its grid.
    public boolean isActive() {
        return true;
    }

    public boolean isDestroyed() {
        return false;
    }

    // No CPU here is limited to players or machines.
    public boolean canBeAutoSelectedFor(IActionSource source) {
        return true;
    }

    // A CPU may be reserved for one source, which then prefers it.
    public void setPreferredFor(IActionSource source) {
        this.preferredSource = source;
    }

    public boolean isPreferredFor(IActionSource source) {
        return source != null && source == preferredSource;
    }

    public int getCoProcessors() {
        return coProcessors;
    }

    public long getAvailableStorage() {
        return storageBytes;
    }

    // What the CPU shows it is crafting, and how many are left.
    public void updateOutput(@Nullable GenericStack finalOutput) {
        this.finalOutput = finalOutput;
    }

    @Nullable
    public GenericStack getFinalOutput() {
        return finalOutput;
    }

    // The stand-in saves only when writeToNBT is called, so there is nothing to mark.
    public void markDirty() {
    }

    public IGrid getGrid() {
        return node.getGrid();
    }

    public IActionSource getSrc() {
        return src;
    }

    public Level getLevel() {
        return node.getLevel();
    }

    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        craftingLogic.writeToNBT(data, registries);
    }

    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        craftingLogic.readFromNBT(data, registries);
    }
}
