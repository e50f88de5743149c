package com.pelvetia.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a simulated assembler craft happen to its result as a real one would, in a throwaway level,
 * so a result that changes or refuses when crafted is seen without touching the world.
 */
final class CraftingEventSimulation {
    @Nullable
    private SimulatedCraftingLevel simulatedLevel;

    /**
     * May change output; a RuntimeException rejects the craft. Only a server level can be
     * simulated; elsewhere the result stays as assembled.
     */
    void process(ItemStack output, NonNullList<ItemStack> grid, Level level) {
        if (level instanceof ServerLevel serverLevel) {
            if (simulatedLevel == null) {
                simulatedLevel = new SimulatedCraftingLevel(serverLevel);
            }
            output.onCraftedBySystem(simulatedLevel);
        }
    }
}
