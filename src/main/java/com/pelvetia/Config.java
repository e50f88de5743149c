/*
 * Declares the mod's common config. A static initializer defines every value under one "crafting"
 * section and then builds them into SPEC, which the entry point registers. Values are read through
 * get(), so they reflect the loaded config file. recursiveIngredientReserveAmount combines the
 * enable flag and the amount into one number.
 */
package com.pelvetia;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    public static final ModConfigSpec.BooleanValue GRAPH_OPTIMIZATION_ENABLED;
    public static final ModConfigSpec.IntValue MEMOIZATION_CACHE_SIZE;
    public static final ModConfigSpec.IntValue CRAFTING_CALCULATION_PAUSING_INTERVAL;
    public static final ModConfigSpec.BooleanValue RECURSIVE_INGREDIENT_RESERVE_ENABLED;
    public static final ModConfigSpec.LongValue RECURSIVE_INGREDIENT_RESERVE_AMOUNT;
    public static final ModConfigSpec.BooleanValue PERFORMANCE_METRICS_ENABLED;

    static final ModConfigSpec SPEC;
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    static {
        // All six values nest under "crafting" until pop, so their paths take the form
        // crafting.graphOptimizationEnabled.
        BUILDER.push("crafting");
        GRAPH_OPTIMIZATION_ENABLED = BUILDER
                .comment("Use the graph and SCC based crafting planner before the complete tree planner.")
                .define("graphOptimizationEnabled", true);
        MEMOIZATION_CACHE_SIZE = BUILDER
                .comment("Maximum entries in each grid's crafting memoization cache. Set to 0 to disable it.")
                .defineInRange("memoizationCacheSize", 10_000, 0, 100_000);
        CRAFTING_CALCULATION_PAUSING_INTERVAL = BUILDER
                .comment("Planner iterations between AE2 pause checks. Higher values improve throughput at the cost of responsiveness.")
                .defineInRange("craftingCalculationPausingInterval", 10_000, 1, 10_000_000);
        RECURSIVE_INGREDIENT_RESERVE_ENABLED = BUILDER
                .comment("Keep recursive intermediate ingredients available after planning a recursive crafting chain.")
                .define("recursiveIngredientReserveEnabled", true);
        RECURSIVE_INGREDIENT_RESERVE_AMOUNT = BUILDER
                .comment("Minimum number of batches retained for every recursive intermediate ingredient.")
                .defineInRange("recursiveIngredientReserveAmount", 1L, 0L, Integer.MAX_VALUE);
        PERFORMANCE_METRICS_ENABLED = BUILDER
                .comment("Collect detailed crafting planner metrics for diagnostics.")
                .define("performanceMetricsEnabled", false);
        BUILDER.pop();
        // build has to come after pop and every define, because SPEC only holds the entries
        // declared before it.
        SPEC = BUILDER.build();
    }

    private Config() {
    }

    /**
     * Returns 0 whenever the reserve is disabled, whatever amount is stored. Otherwise it returns
     * the amount, which lies in 0 to Integer.MAX_VALUE and defaults to 1.
     */
    public static long recursiveIngredientReserveAmount() {
        return RECURSIVE_INGREDIENT_RESERVE_ENABLED.get()
                ? RECURSIVE_INGREDIENT_RESERVE_AMOUNT.get()
                : 0L;
    }
}
