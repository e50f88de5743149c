// Stand-in for AE2's PatternDetailsHelper: encodes patterns into items and decodes them back.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.AEProcessingPattern;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternDetailsHelper {
    public static ItemStack encodeProcessingPattern(List<GenericStack> inputs, List<GenericStack> outputs) {
        return AEProcessingPattern.encode(inputs, outputs);
    }

    // Null when the item is not an encoded pattern or its data does not decode.
    @Nullable
    public static IPatternDetails decodePattern(AEItemKey what, Level level) {
        try {
            return what.getItem() == AEItems.PROCESSING_PATTERN ? new AEProcessingPattern(what) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
