// Stand-in for ME Requester's submit button: an AE2 checkbox that runs its action when clicked.
package com.almostreliable.merequester.client.widgets;

import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.AECheckbox;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class SubmitButton extends AECheckbox {
    private final Runnable onPress;

    public SubmitButton(int x, int y, ScreenStyle style, Runnable onPress) {
        super(x, y, 12, 12, style, Component.literal("Submit"));
        this.onPress = onPress;
    }

    // A click toggles the box, then runs the action.
    public void onClick(double mouseX, double mouseY) {
        setSelected(!isSelected());
        onPress.run();
    }

    // Drawing is a shape.
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public List<Component> getTooltipMessage() {
        return List.of(message);
    }
}
