// Stand-in for AE2's IPatternDetails: only what this mod calls.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike AE2's IPatternDetails, this stub has no pushInputsToExternalInventory or its support
 * check.
 */
public interface IPatternDetails {
    AEItemKey getDefinition();

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    default GenericStack getPrimaryOutput() {
        return getOutputs().getFirst();
    }

    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        boolean isValid(AEKey input, Level level);

        @Nullable
        AEKey getRemainingKey(AEKey template);
    }
}
