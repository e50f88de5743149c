// Stand-in for AE2's ICraftingService: only what this mod calls.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.AEKeyFilter;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Future;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * AE2's service also reports requests and CPUs; this stub declares only these four calls.
 */
public interface ICraftingService {
    Set<AEKey> getCraftables(AEKeyFilter filter);

    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
            AEKey what, long amount, CalculationStrategy strategy);

    ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
            @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src);
}
