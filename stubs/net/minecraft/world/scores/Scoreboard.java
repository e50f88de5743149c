// Stand-in for Minecraft's Scoreboard: a shape, only passed through by this mod.
package net.minecraft.world.scores;

public class Scoreboard {
}
