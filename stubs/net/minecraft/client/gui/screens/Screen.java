// Stand-in for Minecraft's Screen: a shape, only passed through by this mod.
package net.minecraft.client.gui.screens;

public class Screen {
}
