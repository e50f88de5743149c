// Stand-in for Minecraft's MinecraftServer: only what this mod calls.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

// The thread that builds the server is its server thread.
public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    // Runs at once on the server thread; from other threads it waits for runAllTasks.
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        if (isSameThread()) {
            return CompletableFuture.completedFuture(task.get());
        }
        var result = new CompletableFuture<T>();
        tasks.add(() -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        });
        return result;
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
