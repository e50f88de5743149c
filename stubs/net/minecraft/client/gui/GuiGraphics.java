// Stand-in for Minecraft's GuiGraphics: a shape, only passed through by this mod.
package net.minecraft.client.gui;

public class GuiGraphics {
}
