package com.pelvetia.compat.merequester.client;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Tooltip and toggle state of a force-start button. */
public interface ForceStartButton {
    /**
     * tooltipOn is the text for the toggled state; setState chooses which state is shown.
     */
    void pelvetia$configure(List<Component> tooltipOn, List<Component> tooltipOff);

    void pelvetia$setState(boolean force);
}
