package com.pelvetia.mixins.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingCalculation;

import com.pelvetia.crafting.CraftingRecipeCallbacks;
import com.pelvetia.crafting.ImprovedCraftingCalculation;

import java.util.concurrent.CancellationException;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Plans the host's crafting calculations with the mod's calculation, in the host's thread and
 * time slices. The server thread that waits on the calculation runs the recipe work the planner
 * hands it meanwhile.
 */
@Mixin(CraftingCalculation.class)
public abstract class CraftingCalculationMixin {
    @Shadow
    @Final
    private Level level;

    @Shadow
    @Final
    private IGrid grid;

    @Shadow
    @Final
    private ICraftingSimulationRequester simRequester;

    @Shadow
    @Final
    private GenericStack output;

    @Shadow
    @Final
    private CalculationStrategy strategy;

    @Shadow
    @Final
    private Object monitor;

    @Unique
    private CraftingRecipeCallbacks pelvetia$callbacks;

    @Shadow
    public abstract void handlePausing() throws InterruptedException;

    @Inject(method = "run", at = @At("HEAD"), cancellable = true, require = 1)
    private void pelvetia$calculate(CallbackInfoReturnable<ICraftingPlan> callback) {
        try {
            callback.setReturnValue(ImprovedCraftingCalculation.calculate(pelvetia$callbacks(), this.level, this.grid,
                    this.simRequester, this.output, this.strategy, () -> handlePausing()));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Crafting calculation interrupted");
        }
    }

    /**
     * The waiting server thread runs handed-off work as it comes, instead of only sleeping.
     */
    @Redirect(method = "simulateFor", at = @At(value = "INVOKE", target = "Ljava/lang/Object;wait(J)V"), require = 1)
    private void pelvetia$awaitCallback(Object waitingOn, long millis) throws InterruptedException {
        pelvetia$callbacks().awaitCallback();
    }

    /**
     * Both threads reach the callbacks through here, under the monitor the server thread waits on.
     */
    @Unique
    private CraftingRecipeCallbacks pelvetia$callbacks() {
        synchronized (this.monitor) {
            if (pelvetia$callbacks == null) {
                pelvetia$callbacks = new CraftingRecipeCallbacks(this.monitor);
            }
            return pelvetia$callbacks;
        }
    }
}
