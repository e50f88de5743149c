/*
 * Moves a plan's used and missing items from grid storage into a crafting CPU's inventory,
 * recording what was taken and what is still short. prepareInitialItems does the extraction and
 * returns a PreparedInputs handle; the caller then calls commit to keep the items or rollback to
 * send them back. A snapshot of the CPU inventory taken beforehand lets rollback return only what
 * this helper added.
 */
package com.pelvetia.force;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.execution.CraftingCpuLogic;

public final class ForceCraftingCpuHelper {
    private ForceCraftingCpuHelper() {
    }

    public static PreparedInputs prepareInitialItems(
            ICraftingPlan plan,
            IGrid grid,
            CraftingCpuLogic cpu,
            IActionSource source) {
        var remainingMissing = new KeyCounter();
        var extractedItems = new KeyCounter();
        var cpuBaseline = new KeyCounter();
        // This snapshot of what the CPU already held means rollback never removes items that were
        // there before.
        cpuBaseline.addAll(cpu.getInventory().list);
        var storage = grid.getStorageService().getInventory();
        try {
            extract(plan.usedItems(), storage, cpu, source, remainingMissing, extractedItems);
            extract(plan.missingItems(), storage, cpu, source, remainingMissing, extractedItems);
            return new PreparedInputs(storage, cpu, source, remainingMissing, extractedItems, cpuBaseline);
        } catch (RuntimeException | Error failure) {
            rollback(storage, cpu, source, extractedItems, cpuBaseline);
            throw failure;
        }
    }

    private static void extract(
            KeyCounter requested,
            MEStorage storage,
            CraftingCpuLogic cpu,
            IActionSource source,
            KeyCounter remainingMissing,
            KeyCounter extractedItems) {
        for (var entry : requested) {
            var what = entry.getKey();
            var requestedAmount = entry.getLongValue();
            // Storage may give less than requested, so only the amount actually extracted goes
            // into the CPU and into extractedItems.
            long extracted = storage.extract(what, requestedAmount, Actionable.MODULATE, source);
            if (extracted > 0) {
                cpu.getInventory().insert(what, extracted, Actionable.MODULATE);
                extractedItems.add(what, extracted);
            }
            // The shortfall is recorded: requesting 10 and extracting 7 adds 3 to
            // remainingMissing. A key in both used and missing lists accumulates.
            if (extracted < requestedAmount) {
                remainingMissing.add(what, requestedAmount - extracted);
            }
        }
    }

    private static void rollback(
            MEStorage storage,
            CraftingCpuLogic cpu,
            IActionSource source,
            KeyCounter extractedItems,
            KeyCounter cpuBaseline) {
        for (var entry : extractedItems) {
            var what = entry.getKey();
            // A simulated extract of Long.MAX_VALUE reads how much of the key the CPU currently
            // holds without moving it.
            long current = cpu.getInventory().extract(what, Long.MAX_VALUE, Actionable.SIMULATE);
            // Only the amount above the baseline, capped at what was extracted, is taken back.
            // With baseline 5, current 12 and extracted 8, this gives clamp(7, 0, 8) = 7.
            long ownedAmount = Math.clamp(current - cpuBaseline.get(what), 0L, entry.getLongValue());
            long fromCpu = cpu.getInventory().extract(what, ownedAmount, Actionable.MODULATE);
            long inserted = storage.insert(what, fromCpu, Actionable.MODULATE, source);
            // Whatever storage refuses goes back into the CPU, so the returned amount is never
            // dropped.
            if (inserted < fromCpu) {
                cpu.getInventory().insert(what, fromCpu - inserted, Actionable.MODULATE);
            }
        }
    }

    /**
     * Handle returned by prepareInitialItems that holds everything needed to undo it. After commit
     * or the first rollback, further rollback calls do nothing.
     */
    public static final class PreparedInputs {
        private final MEStorage storage;
        private final CraftingCpuLogic cpu;
        private final IActionSource source;
        private final KeyCounter remainingMissing;
        private final KeyCounter extractedItems;
        private final KeyCounter cpuBaselines;
        /**
         * Set by commit or by the first rollback, so the extracted items are never returned twice.
         */
        private boolean committed;

        private PreparedInputs(
                MEStorage storage,
                CraftingCpuLogic cpu,
                IActionSource source,
                KeyCounter remainingMissing,
                KeyCounter extractedItems,
                KeyCounter cpuBaselines) {
            this.storage = storage;
            this.cpu = cpu;
            this.source = source;
            this.remainingMissing = remainingMissing;
            this.extractedItems = extractedItems;
            this.cpuBaselines = cpuBaselines;
        }

        public KeyCounter remainingMissing() {
            return remainingMissing;
        }

        public void commit() {
            committed = true;
        }

        public void rollback() {
            if (!committed) {
                ForceCraftingCpuHelper.rollback(storage, cpu, source, extractedItems, cpuBaselines);
                committed = true;
            }
        }
    }
}
