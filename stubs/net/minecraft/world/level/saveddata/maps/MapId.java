// Stand-in for Minecraft's MapId: a shape, only passed through by this mod.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
