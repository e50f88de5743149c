// Stand-in for Minecraft's BlockState: a shape, only passed through by this mod.
package net.minecraft.world.level.block.state;

public class BlockState {
}
