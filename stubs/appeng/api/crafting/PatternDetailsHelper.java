// Stand-in for AE2's PatternDetailsHelper: encodes patterns into items and decodes them back.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternDetailsHelper {
    private PatternDetailsHelper() {
    }

    public static ItemStack encodeProcessingPattern(List<GenericStack> inputs, List<GenericStack> outputs) {
        return AEProcessingPattern.encode(inputs, outputs);
    }

    public static ItemStack encodeCraftingPattern(ItemStack[] sparseInputs, ItemStack output,
            boolean allowSubstitutes, boolean allowFluidSubstitutes) {
        return AECraftingPattern.encode(sparseInputs, output, allowSubstitutes, allowFluidSubstitutes);
    }

    // Null when the item is not an encoded pattern or its data does not decode.
    @Nullable
    public static IPatternDetails decodePattern(AEItemKey what, Level level) {
        try {
            if (what.getItem() == AEItems.PROCESSING_PATTERN) {
                return new AEProcessingPattern(what);
            }
            if (what.getItem() == AEItems.CRAFTING_PATTERN) {
                return new AECraftingPattern(what);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
