/*
 * Adds a second mode to SubmitButton, switched on per instance by pelvetia$configure. In this mode
 * it draws a 12x12 checkbox icon and returns one of two tooltip lists. pelvetia$setState keeps the
 * icon flag and the AECheckbox selection in step, and both injections read only that flag and the
 * configured switch.
 */
package com.pelvetia.mixins.merequester.client;

import appeng.client.gui.style.Blitter;
import appeng.client.gui.widgets.AECheckbox;

import com.pelvetia.compat.merequester.client.ForceStartButton;
import com.almostreliable.merequester.Utils;
import com.almostreliable.merequester.client.widgets.SubmitButton;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a force-start flag, its own icons and its own tooltips to SubmitButton. Until
 * pelvetia$configure is called, the original rendering and tooltip are left untouched.
 */
@Mixin(SubmitButton.class)
public abstract class SubmitButtonForceStartMixin implements ForceStartButton {
    /**
     * The 28x28 sheet holds four 14x14 cells. The unchecked cells are in the top row and the
     * checked cells in the bottom row, with each focused variant in the right column.
     */
    @Unique
    private static final Blitter PELVETIA_STATE_BOX = Blitter.texture(Utils.getRL("textures/gui/state_box.png"), 28, 28);

    @Unique
    private static final Blitter PELVETIA_UNCHECKED = PELVETIA_STATE_BOX.copy().src(0, 0, 14, 14);

    @Unique
    private static final Blitter PELVETIA_UNCHECKED_FOCUS = PELVETIA_STATE_BOX.copy().src(14, 0, 14, 14);

    @Unique
    private static final Blitter PELVETIA_CHECKED = PELVETIA_STATE_BOX.copy().src(0, 14, 14, 14);

    @Unique
    private static final Blitter PELVETIA_CHECKED_FOCUS = PELVETIA_STATE_BOX.copy().src(14, 14, 14, 14);

    /**
     * Stays empty until configure is called. It is never returned before then, because the tooltip
     * hook checks pelvetia$configured first.
     */
    @Unique
    private List<Component> pelvetia$tooltipOn = List.of();

    @Unique
    private List<Component> pelvetia$tooltipOff = List.of();

    @Unique
    private boolean pelvetia$configured;

    @Unique
    private boolean pelvetia$forceStart;

    @Override
    public void pelvetia$configure(List<Component> tooltipOn, List<Component> tooltipOff) {
        pelvetia$tooltipOn = tooltipOn;
        pelvetia$tooltipOff = tooltipOff;
        pelvetia$configured = true;
    }

    @Override
    public void pelvetia$setState(boolean forceStart) {
        // Both values are set so that rendering, which reads the flag, and isSelected, which the
        // click handler reads, agree.
        pelvetia$forceStart = forceStart;
        ((AECheckbox) (Object) this).setSelected(forceStart);
    }

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true, require = 1)
    private void pelvetia$renderForceStart(GuiGraphics guiGraphics, int mX, int mY, float partial, CallbackInfo callback) {
        if (!pelvetia$configured) {
            return;
        }
        var self = (AbstractWidget) (Object) this;
        // Either hover or keyboard focus selects a focus cell. For example, with the flag off and
        // the pointer over the button, the unchecked-focus icon is drawn.
        var focused = self.isMouseOver(mX, mY) || self.isFocused();
        var icon = pelvetia$forceStart
                ? (focused ? PELVETIA_CHECKED_FOCUS : PELVETIA_CHECKED)
                : (focused ? PELVETIA_UNCHECKED_FOCUS : PELVETIA_UNCHECKED);
        // The icon is already chosen, so focus is cleared only from the next frame on once the
        // pointer has left.
        if (!self.isMouseOver(mX, mY)) {
            self.setFocused(false);
        }
        // The 14x14 cell is drawn scaled to 12x12, and an inactive button is drawn at half
        // opacity.
        icon.dest(self.getX(), self.getY(), 12, 12)
                .opacity(self.isActive() ? 1.0F : 0.5F)
                .blit(guiGraphics);
        // Cancelling skips the button's own rendering completely.
        callback.cancel();
    }

    @Inject(method = "getTooltipMessage", at = @At("HEAD"), cancellable = true, require = 1)
    private void pelvetia$forceStartTooltip(CallbackInfoReturnable<List<Component>> callback) {
        if (!pelvetia$configured) {
            return;
        }
        // Setting a return value at HEAD cancels the original method, so its tooltip is never
        // built.
        callback.setReturnValue(pelvetia$forceStart ? pelvetia$tooltipOn : pelvetia$tooltipOff);
    }
}
