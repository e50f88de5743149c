// Stand-in for Minecraft's TickRateManager: a shape, only passed through by this mod.
package net.minecraft.world;

public class TickRateManager {
}
