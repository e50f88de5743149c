// Stand-in for AE2's AEProcessingPattern: a processing pattern read from its encoded item.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class AEProcessingPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    public AEProcessingPattern(AEItemKey definition) {
        this.definition = definition;
        var data = Objects.requireNonNull(definition.getTag(), "Not an encoded pattern");
        this.inputs = readStacks(data.getList("in", Tag.TAG_COMPOUND)).stream().map(Input::new).toArray(IInput[]::new);
        // Equal output stacks stay separate in this stub; AE2's processing pattern merges equal
        // outputs into one stack.
        this.outputs = readStacks(data.getList("out", Tag.TAG_COMPOUND));
        if (outputs.isEmpty()) {
            throw new IllegalArgumentException("Pattern has no outputs");
        }
    }

    public static ItemStack encode(List<GenericStack> inputs, List<GenericStack> outputs) {
        var data = new CompoundTag();
        data.put("in", writeStacks(inputs));
        data.put("out", writeStacks(outputs));
        var stack = new ItemStack(AEItems.PROCESSING_PATTERN);
        stack.setTag(data);
        return stack;
    }

    static ListTag writeStacks(List<GenericStack> stacks) {
        var list = new ListTag();
        for (var stack : stacks) {
            list.add(GenericStack.writeTag(null, stack));
        }
        return list;
    }

    static List<GenericStack> readStacks(ListTag list) {
        var stacks = new ArrayList<GenericStack>();
        for (int i = 0; i < list.size(); i++) {
            stacks.add(Objects.requireNonNull(GenericStack.readTag(null, list.getCompound(i)), "Unknown item in pattern"));
        }
        return List.copyOf(stacks);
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
        return outputs;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEProcessingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    // One input per encoded stack; only that exact key is accepted.
    record Input(GenericStack template) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] {template};
        }

        @Override
        public long getMultiplier() {
            // This stub always gives 1 and keeps the whole encoded amount in the template. AE2
            // instead merges equal input stacks, uses a template of amount 1, and puts the summed
            // amount in the multiplier.
            return 1;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return template.what().equals(input);
        }

        @Nullable
        @Override
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
