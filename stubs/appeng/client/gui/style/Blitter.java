// Stand-in for AE2's Blitter: a fluent shape; drawing does nothing.
package appeng.client.gui.style;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class Blitter {
    public static Blitter texture(ResourceLocation texture, int textureWidth, int textureHeight) {
        return new Blitter();
    }

    public Blitter copy() {
        return new Blitter();
    }

    /**
     * The rectangle is ignored here; AE2's Blitter stores it for blit.
     */
    public Blitter src(int x, int y, int width, int height) {
        return this;
    }

    public Blitter dest(int x, int y, int width, int height) {
        return this;
    }

    public Blitter opacity(float opacity) {
        return this;
    }

    public void blit(GuiGraphics guiGraphics) {
    }
}
