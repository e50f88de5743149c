/*
 * Lets recipe work started inside a calculation run on another thread. compute marks this object
 * active in a thread-local while the calculation runs, and run or call made inside it pass their
 * action to that bridge. A monitor-backed bridge parks the action in pending and wakes the thread
 * waiting on the monitor, which runs it through awaitCallback while the calculating thread blocks
 * for the result. A level-backed bridge, and call with no bridge, send the action to the server
 * thread unless there is no server or it is already that thread.
 */
package com.pelvetia.crafting;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

public final class CraftingRecipeCallbacks {

    /**
     * Per thread, so only code running inside compute on the same thread finds a bridge.
     */
    private static final ThreadLocal<CraftingRecipeCallbacks> ACTIVE = new ThreadLocal<>();

    /**
     * Exactly one of monitor and level is set, depending on the constructor used.
     */
    private final Object monitor;
    private final Level level;
    private Runnable pending;

    public CraftingRecipeCallbacks(Object monitor) {
        this.monitor = monitor;
        this.level = null;
    }

    CraftingRecipeCallbacks(Level level) {
        this.monitor = null;
        this.level = level;
    }

    <T> T compute(Calculation<T> action) throws InterruptedException {
        // The previous bridge is put back afterwards, so nested compute calls on one thread unwind
        // correctly.
        var previous = ACTIVE.get();
        ACTIVE.set(this);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /**
     * Object.wait requires the caller to hold the monitor's lock. After a wake-up this returns
     * without running anything, and the parked action is taken on the next call.
     */
    public void awaitCallback() throws InterruptedException {
        if (pending == null) {
            monitor.wait();
        } else {
            var action = pending;
            pending = null;
            action.run();
        }
    }

    static boolean isActive() {
        return ACTIVE.get() != null;
    }

    static <T> T run(Supplier<T> action) {
        var bridge = ACTIVE.get();
        return bridge == null ? action.get() : bridge.handOff(action);
    }

    static <T> T call(Level level, Supplier<T> action) {
        var bridge = ACTIVE.get();
        if (bridge != null) {
            return bridge.handOff(action);
        }
        var server = level.getServer();
        return server == null || server.isSameThread() ? action.get() : server.submit(action).join();
    }

    // Passes the action to the thread waiting on the monitor and blocks until it has run there.
    private <T> T handOff(Supplier<T> action) {
        if (monitor == null) {
            var server = level.getServer();
            return server == null || server.isSameThread() ? action.get() : server.submit(action).join();
        }
        var result = new CompletableFuture<T>();
        synchronized (monitor) {
            pending = () -> {
                // An action whose caller was interrupted before it ran is dropped.
                if (result.isCancelled()) {
                    return;
                }
                try {
                    result.complete(action.get());
                } catch (Throwable failure) {
                    result.completeExceptionally(failure);
                }
            };
            monitor.notifyAll();
        }
        try {
            return result.get();
        } catch (InterruptedException interrupted) {
            // Cancelling keeps the parked action from running later, and the interrupt flag is
            // restored for the caller.
            result.cancel(false);
            Thread.currentThread().interrupt();
            throw new CancellationException("Crafting recipe evaluation interrupted");
        } catch (ExecutionException failure) {
            // Unchecked failures from the action are rethrown as they are; checked ones are
            // wrapped in CompletionException.
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw new CompletionException(failure.getCause());
        }
    }

    @FunctionalInterface
    interface Calculation<T> {
        T get() throws InterruptedException;
    }
}
