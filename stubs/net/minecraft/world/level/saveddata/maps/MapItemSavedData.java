// Stand-in for Minecraft's MapItemSavedData: a shape, only passed through by this mod.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
