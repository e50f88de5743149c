// Stand-in for AE2's IMolecularAssemblerSupportedPattern: only what this mod calls.
package appeng.blockentity.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;

public interface IMolecularAssemblerSupportedPattern extends IPatternDetails {
    ItemStack assemble(CraftingInput input, Level level);

    // Puts the inputs in table (one counter per pattern input) into their 3x3 grid slots.
    void fillCraftingGrid(KeyCounter[] table, CraftingGridAccessor gridAccessor);

    NonNullList<ItemStack> getRemainingItems(CraftingInput input);

    @FunctionalInterface
    interface CraftingGridAccessor {
        void set(int slot, ItemStack stack);
    }
}
