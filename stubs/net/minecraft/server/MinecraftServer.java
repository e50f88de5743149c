// Stand-in for Minecraft's MinecraftServer: a shape. The stand-in runs no server (its levels have
// none), so callers run server work inline.
package net.minecraft.server;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public abstract class MinecraftServer {
    public abstract boolean isSameThread();

    public abstract <T> CompletableFuture<T> submit(Supplier<T> task);
}
