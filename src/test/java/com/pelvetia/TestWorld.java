package com.pelvetia;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.pelvetia.crafting.CraftingPlan;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Shared test setup: test items, a grid on a server level with stock, patterns and CPUs. */
public final class TestWorld {
    public static final ServerLevel LEVEL = new ServerLevel(null, Level.OVERWORLD);

    public final Grid grid = new Grid(LEVEL);
    private PatternProviderBlockEntity provider;

    /** The key of a test item, registered under the "test" namespace on first use. */
    public static AEItemKey item(String name) {
        var id = ResourceLocation.fromNamespaceAndPath("test", name);
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) {
            item = Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
        }
        return AEItemKey.of(item);
    }

    public static GenericStack stack(AEKey what, long amount) {
        return new GenericStack(what, amount);
    }

    public TestWorld stock(AEKey what, long amount) {
        grid.getStorageService().store(what, amount, Actionable.MODULATE);
        return this;
    }

    public long stored(AEKey what) {
        return grid.getStorageService().getInventory().extract(what, Long.MAX_VALUE, Actionable.SIMULATE, null);
    }

    /** Adds a processing pattern to this world's pattern provider and returns it as decoded. */
    public IPatternDetails pattern(List<GenericStack> inputs, List<GenericStack> outputs) {
        if (provider == null) {
            provider = new PatternProviderBlockEntity(grid, BlockPos.ZERO);
        }
        var encoded = PatternDetailsHelper.encodeProcessingPattern(inputs, outputs);
        provider.getLogic().addPattern(encoded);
        return PatternDetailsHelper.decodePattern(AEItemKey.of(encoded), LEVEL);
    }

    public CraftingCPUCluster cpu(long storageBytes) {
        return new CraftingCPUCluster(grid, storageBytes, 1);
    }

    /** Plans through the host's request path, with the mod's calculation hooked in. */
    public CraftingPlan plan(AEKey what, long amount) throws Exception {
        return (CraftingPlan) grid.calculate(what, amount);
    }

    /** Ticks the grid until the condition holds; fails after maxTicks. */
    public void tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int tick = 0; !condition.getAsBoolean(); tick++) {
            if (tick >= maxTicks) {
                throw new AssertionError("not reached after " + maxTicks + " ticks");
            }
            grid.tick();
        }
    }
}
