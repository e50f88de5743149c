// Stand-in for Minecraft's ProfilerFiller: a shape, only passed through by this mod.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
