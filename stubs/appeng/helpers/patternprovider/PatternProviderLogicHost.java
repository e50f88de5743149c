// Stand-in for AE2's pattern provider host: the block entity or part that holds the logic.
package appeng.helpers.patternprovider;

import appeng.api.implementations.blockentities.PatternContainer;
import appeng.api.implementations.blockentities.PatternContainerGroup;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface PatternProviderLogicHost extends PatternContainer {
    PatternProviderLogic getLogic();

    // The pattern terminal lists every provider of the stand-in under one group.
    @Override
    default PatternContainerGroup getTerminalGroup() {
        return new PatternContainerGroup(null, Component.literal("Pattern Provider"), List.of());
    }
}
