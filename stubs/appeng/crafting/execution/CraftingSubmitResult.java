// Stand-in for AE2's CraftingSubmitResult: why a job did or did not start, and its link.
package appeng.crafting.execution;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.crafting.UnsuitableCpus;

import org.jetbrains.annotations.Nullable;

/**
 * The error is a plain string here, where AE2 uses an error code enum; a null error means success.
 */
public record CraftingSubmitResult(@Nullable String error, @Nullable ICraftingLink link,
        @Nullable UnsuitableCpus unsuitableCpus) implements ICraftingSubmitResult {
    public static final ICraftingSubmitResult INCOMPLETE_PLAN = failure("INCOMPLETE_PLAN");
    public static final ICraftingSubmitResult NO_CPU_FOUND = failure("NO_CPU_FOUND");
    public static final ICraftingSubmitResult CPU_BUSY = failure("CPU_BUSY");
    public static final ICraftingSubmitResult CPU_OFFLINE = failure("CPU_OFFLINE");
    public static final ICraftingSubmitResult CPU_TOO_SMALL = failure("CPU_TOO_SMALL");
    public static final ICraftingSubmitResult MISSING_INGREDIENT = failure("MISSING_INGREDIENT");

    private static ICraftingSubmitResult failure(String error) {
        return new CraftingSubmitResult(error, null, null);
    }

    public static ICraftingSubmitResult successful(@Nullable ICraftingLink link) {
        return new CraftingSubmitResult(null, link, null);
    }

    public static ICraftingSubmitResult noSuitableCpu(UnsuitableCpus unsuitableCpus) {
        return new CraftingSubmitResult("NO_SUITABLE_CPU", null, unsuitableCpus);
    }

    @Override
    public boolean successful() {
        return error == null;
    }
}
