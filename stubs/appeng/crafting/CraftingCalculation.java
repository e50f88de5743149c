// Stand-in for AE2's crafting calculation: plans on its own thread in time slices the server hands out.
package appeng.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.Level;

/**
 * Hands the planning thread time slices through simulateFor, which blocks the server thread until
 * the slice ends or the plan is done, and returns false once it is done. Unlike AE2, whose planner
 * checks handlePausing throughout planning, compute checks it only once before planning, so after
 * the first slice the whole plan runs to its end without pausing.
 */
public class CraftingCalculation {
    private final Level level;
    private final IGrid grid;
    private final ICraftingSimulationRequester simRequester;
    private final GenericStack output;
    private final CalculationStrategy strategy;
    private final Object monitor = new Object();
    private boolean running;
    private boolean done;
    private volatile long sliceEnd;

    public CraftingCalculation(Level level, IGrid grid, ICraftingSimulationRequester simRequester, GenericStack output,
            CalculationStrategy strategy) {
        this.level = level;
        this.grid = grid;
        this.simRequester = simRequester;
        this.output = output;
        this.strategy = strategy;
    }

    // Calculation thread: waits for the first slice, plans, and completes the future.
    public void compute(CompletableFuture<ICraftingPlan> result) {
        try {
            handlePausing();
            result.complete(run());
        } catch (Throwable failure) {
            result.completeExceptionally(failure);
        } finally {
            synchronized (monitor) {
                done = true;
                running = false;
                monitor.notifyAll();
            }
        }
    }

    // The host's own planning knows no patterns: what storage holds is used, the rest is missing.
    public ICraftingPlan run() {
        var what = output.what();
        long stored = grid.getStorageService().getInventory().extract(what, output.amount(), Actionable.SIMULATE,
                simRequester.getActionSource());
        var used = new KeyCounter();
        var missing = new KeyCounter();
        if (stored > 0) {
            used.add(what, stored);
        }
        if (stored < output.amount()) {
            missing.add(what, output.amount() - stored);
        }
        long bytes = (output.amount() + what.getType().getAmountPerByte() - 1) / what.getType().getAmountPerByte();
        return new CraftingPlan(output, bytes, !missing.isEmpty(), false, used, new KeyCounter(), missing, Map.of());
    }

    public void handlePausing() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (System.nanoTime() < sliceEnd) {
            return;
        }
        synchronized (monitor) {
            running = false;
            monitor.notifyAll();
            while (!running) {
                monitor.wait();
            }
        }
    }

    public boolean simulateFor(int millis) {
        synchronized (monitor) {
            if (done) {
                return false;
            }
            sliceEnd = System.nanoTime() + millis * 1_000_000L;
            running = true;
            monitor.notifyAll();
            try {
                while (running && !done) {
                    monitor.wait(millis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return !done;
        }
    }
}
