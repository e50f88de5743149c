// Stand-in for AE2's AECraftingPattern: a 3x3 crafting pattern read from its encoded item. With no
// recipes in the stand-in, it assembles only from exactly its encoded items.
package appeng.crafting.pattern;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.core.definitions.AEItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;

public class AECraftingPattern implements IMolecularAssemblerSupportedPattern {
    private final AEItemKey definition;
    private final List<AEItemKey> gridItems = new ArrayList<>();
    private final int[] inputSlots;
    private final IInput[] inputs;
    private final GenericStack output;
    private final boolean canSubstitute;
    private final boolean canSubstituteFluids;

    public AECraftingPattern(AEItemKey definition) {
        this.definition = definition;
        var data = Objects.requireNonNull(definition.getTag(), "Not an encoded pattern");
        var grid = data.getList("in", Tag.TAG_COMPOUND);
        var slots = new ArrayList<Integer>();
        for (int slot = 0; slot < grid.size(); slot++) {
            var input = GenericStack.readTag(null, grid.getCompound(slot));
            if (input != null) {
                gridItems.add((AEItemKey) input.what());
                slots.add(slot);
            }
        }
        this.inputSlots = slots.stream().mapToInt(Integer::intValue).toArray();
        this.inputs = gridItems.stream()
                .map(key -> new AEProcessingPattern.Input(new GenericStack(key, 1)))
                .toArray(IInput[]::new);
        this.output = Objects.requireNonNull(GenericStack.readTag(null, data.getCompound("out")), "Pattern has no output");
        this.canSubstitute = data.getBoolean("substitute");
        this.canSubstituteFluids = data.getBoolean("substituteFluids");
    }

    // sparseInputs are the nine grid slots, row by row; empty stacks leave a slot empty.
    public static ItemStack encode(ItemStack[] sparseInputs, ItemStack output, boolean canSubstitute, boolean canSubstituteFluids) {
        var grid = new ListTag();
        for (var input : sparseInputs) {
            var stack = GenericStack.fromItemStack(input.copyWithCount(1));
            grid.add(stack == null ? new CompoundTag() : GenericStack.writeTag(null, stack));
        }
        var data = new CompoundTag();
        data.put("in", grid);
        data.put("out", GenericStack.writeTag(null, Objects.requireNonNull(GenericStack.fromItemStack(output))));
        data.putBoolean("substitute", canSubstitute);
        data.putBoolean("substituteFluids", canSubstituteFluids);
        var stack = new ItemStack(AEItems.CRAFTING_PATTERN);
        stack.setTag(data);
        return stack;
    }

    public boolean canSubstitute() {
        return canSubstitute;
    }

    public boolean canSubstituteFluids() {
        return canSubstituteFluids;
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs;
    }

    @Override
    public List<GenericStack> getOutputs() {
        return List.of(output);
    }

    // The output when the filled slots hold the encoded items in grid order, else empty.
    @Override
    public ItemStack assemble(CraftingInput input, Level level) {
        var given = new ArrayList<AEItemKey>();
        for (int slot = 0; slot < input.size(); slot++) {
            var key = AEItemKey.of(input.getItem(slot));
            if (key != null) {
                given.add(key);
            }
        }
        return given.equals(gridItems) ? ((AEItemKey) output.what()).toStack((int) output.amount()) : ItemStack.EMPTY;
    }

    @Override
    public void fillCraftingGrid(KeyCounter[] table, CraftingGridAccessor gridAccessor) {
        for (int i = 0; i < inputSlots.length && i < table.length; i++) {
            for (var entry : table[i]) {
                if (entry.getKey() instanceof AEItemKey key && entry.getLongValue() > 0) {
                    gridAccessor.set(inputSlots[i], key.toStack((int) entry.getLongValue()));
                    break;
                }
            }
        }
    }

    // Stand-in items leave nothing behind in the grid.
    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AECraftingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }
}
