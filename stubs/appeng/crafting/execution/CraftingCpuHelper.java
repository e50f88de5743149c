// Stand-in for AE2's CraftingCpuHelper: input extraction and power for pattern pushes.
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;

import java.util.LinkedHashSet;

import net.minecraft.world.level.Level;

public final class CraftingCpuHelper {
    // One unit of power per operation's worth of input.
    public static double calculatePatternPower(KeyCounter[] inputs) {
        double power = 0;
        for (var input : inputs) {
            for (var entry : input) {
                power += (double) entry.getLongValue() / entry.getKey().getAmountPerOperation();
            }
        }
        return power;
    }

    // Slots not filled yet are null.
    public static void reinjectPatternInputs(ICraftingInventory inventory, KeyCounter[] inputs) {
        for (var input : inputs) {
            for (var entry : input == null ? new KeyCounter() : input) {
                inventory.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
            }
        }
    }

    // The input's possible stacks, then the fuzzy variants the inventory holds that the input accepts.
    public static Iterable<InputTemplate> getValidItemTemplates(ICraftingInventory inventory, IPatternDetails.IInput input,
            Level level) {
        var templates = new LinkedHashSet<InputTemplate>();
        for (var possible : input.getPossibleInputs()) {
            templates.add(new InputTemplate(possible.what(), possible.amount()));
        }
        for (var possible : input.getPossibleInputs()) {
            for (var key : inventory.findFuzzyTemplates(possible.what())) {
                if (input.isValid(key, level)) {
                    templates.add(new InputTemplate(key, possible.amount()));
                }
            }
        }
        return templates;
    }

    // Takes whole templates only; returns how many units were taken.
    public static long extractTemplates(ICraftingInventory inventory, InputTemplate template, long maxUnits) {
        long units = Math.min(inventory.extract(template.key(), Long.MAX_VALUE, Actionable.SIMULATE) / template.amount(), maxUnits);
        if (units > 0) {
            inventory.extract(template.key(), units * template.amount(), Actionable.MODULATE);
        }
        return Math.max(units, 0);
    }
}
