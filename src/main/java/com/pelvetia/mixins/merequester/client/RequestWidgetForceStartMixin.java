/*
 * Turns each request row's submit button into a force-start toggle for that request. After the
 * row's postInit, the button is looked up in subWidgets by its index-based key and given
 * force-start tooltips, and its click action is replaced with a handler in this class. Each
 * applyRequest stores the shown request and its requester id, enables the toggle only for editable
 * requests and copies the request's force-start flag onto the button. A click writes the checkbox
 * state back to the request and sends it to the server along with the open menu's container id.
 */
package com.pelvetia.mixins.merequester.client;

import appeng.client.gui.widgets.AECheckbox;

import com.pelvetia.compat.merequester.ForceStartRequest;
import com.pelvetia.compat.merequester.client.ForceStartButton;
import com.pelvetia.network.RequesterForceStatePayload;
import com.almostreliable.merequester.client.abstraction.RequesterReference;
import com.almostreliable.merequester.client.widgets.RequestWidget;
import com.almostreliable.merequester.requester.Request;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RequestWidget.class)
public abstract class RequestWidgetForceStartMixin {
    /**
     * Tooltip shown while the flag is on: the shared title line, then a gray state line.
     */
    @Unique
    private static final List<Component> PELVETIA_FORCE_START_ON_TOOLTIP = List.of(
            Component.translatable("pelvetia.force_start"),
            Component.translatable("pelvetia.requester.force_start.on").withStyle(ChatFormatting.GRAY)
    );

    @Unique
    private static final List<Component> PELVETIA_FORCE_START_OFF_TOOLTIP = List.of(
            Component.translatable("pelvetia.force_start"),
            Component.translatable("pelvetia.requester.force_start.off").withStyle(ChatFormatting.GRAY)
    );

    @Shadow
    @Final
    private int index;

    @Shadow
    @Final
    private Map<String, AbstractWidget> subWidgets;

    /**
     * The same widget object as the row's submit button. It is set at the end of postInit and used
     * without a null check in applyRequest, so postInit must run first.
     */
    @Unique
    private AbstractWidget pelvetia$forceStartButton;

    /**
     * The request the toggle acts on. It is null when the request is locked or has no
     * RequesterReference, and a null value makes clicks do nothing.
     */
    @Unique
    private Request pelvetia$request;

    /**
     * Holds 0 when the reference is not a RequesterReference. Such a request is never editable, so
     * this 0 is never sent.
     */
    @Unique
    private long pelvetia$requesterId;

    @Inject(method = "postInit", at = @At("TAIL"), require = 1)
    private void pelvetia$replaceSubmitButton(CallbackInfo callback) {
        // The key must match the one postInit uses to register the submit button. The cast works
        // because SubmitButtonForceStartMixin makes SubmitButton implement ForceStartButton.
        pelvetia$forceStartButton = subWidgets.get("request_submit_" + index);
        ((ForceStartButton) pelvetia$forceStartButton).pelvetia$configure(
                PELVETIA_FORCE_START_ON_TOOLTIP,
                PELVETIA_FORCE_START_OFF_TOOLTIP
        );
    }

    /**
     * Argument index 3 is the Runnable, which follows the two ints and the ScreenStyle in the
     * SubmitButton constructor.
     */
    @ModifyArg(
            method = "postInit",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/almostreliable/merequester/client/widgets/SubmitButton;<init>(IILappeng/client/gui/style/ScreenStyle;Ljava/lang/Runnable;)V"
            ),
            index = 3,
            require = 1
    )
    private Runnable pelvetia$replaceSubmitAction(Runnable originalAction) {
        // The original submit action is discarded, so a click only toggles and sends the flag.
        return this::pelvetia$forceStartChanged;
    }

    @Inject(method = "applyRequest", at = @At("TAIL"), require = 1)
    private void pelvetia$applyForceStart(Request request, CallbackInfo callback) {
        pelvetia$request = request;
        pelvetia$requesterId = request.getRequesterReference() instanceof RequesterReference reference
                ? reference.getRequesterId() : 0L;
        // For example, a request whose client status locks it, or whose reference is of another
        // type, leaves the button inactive and clears the stored request.
        var editable = !request.getClientStatus().locksRequest() && request.getRequesterReference() instanceof RequesterReference;
        pelvetia$forceStartButton.active = editable;
        ((ForceStartButton) pelvetia$forceStartButton).pelvetia$setState(request instanceof ForceStartRequest forceRequest
                && forceRequest.pelvetia$isForceStart());
        if (!editable) {
            pelvetia$request = null;
        }
    }

    @Unique
    private void pelvetia$forceStartChanged() {
        if (pelvetia$request == null
                || pelvetia$forceStartButton == null
                || !(pelvetia$request instanceof ForceStartRequest forceRequest)) {
            return;
        }
        // The new value comes from the checkbox selection, not from inverting a stored flag.
        // setState then echoes it so the icon and tooltip match.
        var forceStart = ((AECheckbox) pelvetia$forceStartButton).isSelected();
        forceRequest.pelvetia$setForceStart(forceStart);
        ((ForceStartButton) pelvetia$forceStartButton).pelvetia$setState(forceStart);
        var player = Minecraft.getInstance().player;
        if (player != null) {
            // Sends the container id, the requester id, the request index, the request's current
            // state and the new flag. With no local player nothing is sent, but the local request
            // has already changed.
            PacketDistributor.sendToServer(new RequesterForceStatePayload(
                    player.containerMenu.containerId,
                    pelvetia$requesterId,
                    pelvetia$request.getIndex(),
                    pelvetia$request.getState(),
                    forceStart
            ));
        }
    }
}
