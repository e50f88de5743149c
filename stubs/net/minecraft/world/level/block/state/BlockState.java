// Stand-in for Minecraft's BlockState: a shape, only passed through by this mod.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public record BlockState(Block block) {
}
