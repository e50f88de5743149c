// Stand-in for AE2's AECheckbox: a widget that keeps its selected state; drawing does nothing.
package appeng.client.gui.widgets;

import appeng.client.gui.style.ScreenStyle;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class AECheckbox extends AbstractWidget {
    private boolean selected;

    public AECheckbox(int x, int y, int width, int height, ScreenStyle style, Component text) {
        super(x, y, width, height, text);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
