/*
 * Tests moving a recipe into a crafting terminal through CraftingHelper.performTransfer, using a
 * stub recipe registered under a fixed id. The recipe needs four plank ingredients and yields
 * tables. When ingredients are short and crafting of missing items is asked for, the transfer
 * opens a confirm menu whose job crafts the missing planks. A transfer without an id fills the
 * grid from the recipe's own ingredients without planning anything. A recipe that does not match
 * the one registered under its id is rejected with a message on standard error, and the grid and
 * storage are left untouched.
 */
package com.pelvetia.temporary;

import static com.pelvetia.TestWorld.LEVEL;
import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static com.pelvetia.temporary.TemporaryPseudoCraftingTest.confirm;
import static com.pelvetia.temporary.TemporaryPseudoCraftingTest.openTerminal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.integration.modules.itemlists.CraftingHelper;
import appeng.menu.me.items.CraftingTermMenu;

import com.pelvetia.TestWorld;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

class RecipeTransferTest {
    static final AEItemKey PLANK = item("fill_plank");
    static final AEItemKey TABLE = item("fill_table");
    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("test", "table");

    /**
     * A minimal recipe holding just a result and an ingredient list; only the two methods below
     * are overridden.
     */
    record Shaped(ItemStack result, NonNullList<Ingredient> ingredients) implements Recipe<CraftingInput> {
        /**
         * Four identical plank ingredients, with count tables as the result; the registered form
         * yields one table.
         */
        Shaped(int count) {
            this(TABLE.toStack(count), NonNullList.copyOf(Collections.nCopies(4, Ingredient.of(PLANK.toStack()))));
        }

        @Override
        public ItemStack getResultItem(HolderLookup.Provider registries) {
            // Returns a copy so a caller changing the result leaves the record's stack intact.
            return result.copy();
        }

        @Override
        public NonNullList<Ingredient> getIngredients() {
            return ingredients;
        }
    }

    static {
        // Registered once for the class, so every test can look the recipe up by ID.
        LEVEL.getRecipeManager().add(new RecipeHolder<>(ID, new Shaped(1)));
    }

    /**
     * Collects whatever the crafting matrix's forEach visits, so the tests can compare grid
     * contents by size.
     */
    static List<ItemStack> grid(CraftingTermMenu terminal) {
        var stacks = new ArrayList<ItemStack>();
        terminal.getCraftingMatrix().forEach(stacks::add);
        return stacks;
    }

    @Test
    void craftMissingTransferFillsGridAndCraftsTheRestIntoStorage() {
        var log = item("fill_log");
        // One plank is on hand and two logs can become four more through the pattern below.
        var world = new TestWorld().stock(PLANK, 1).stock(log, 2);
        world.pattern(List.of(stack(log, 1)), List.of(stack(PLANK, 2)));
        var cpu = world.cpu(1000);
        var terminal = openTerminal(world.grid.addNode(new Object(), null, null));

        // The final true asks for missing ingredients to be crafted, which leads to the confirm
        // menu that confirm plans and starts.
        CraftingHelper.performTransfer(terminal, ID, new Shaped(1), true);
        confirm(world, terminal);
        world.tickUntil(() -> !cpu.getLogic().hasJob(), 20);
        // After the job, the grid holds one stack and storage holds 4 planks, no logs and no
        // table.
        assertEquals(1, grid(terminal).size());
        assertEquals(4, world.stored(PLANK));
        assertEquals(0, world.stored(log));
        assertEquals(0, world.stored(TABLE));
    }

    @Test
    void fullGridPlansNothingAndMismatchedRecipeChangesNothing() {
        var world = new TestWorld().stock(PLANK, 4);
        var terminal = openTerminal(world.grid.addNode(new Object(), null, null));
        // Without an id the server fills from the templates alone.
        CraftingHelper.performTransfer(terminal, null, new Shaped(1), true);
        // The terminal is still open, so no confirm menu replaced it.
        assertSame(terminal, terminal.getPlayer().containerMenu);
        // With four planks stocked, the grid shows four stacks.
        assertEquals(4, grid(terminal).size());

        var other = new TestWorld().stock(PLANK, 4);
        var otherTerminal = openTerminal(other.grid.addNode(new Object(), null, null));
        // Standard error is swapped for a buffer so the rejection message can be read, and it is
        // restored in finally even if the transfer throws.
        var err = System.err;
        var log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Shaped(2) yields two tables, unlike the one-table recipe registered under ID, so the
            // server rejects the transfer.
            CraftingHelper.performTransfer(otherTerminal, ID, new Shaped(2), true);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Rejected invalid temporary pseudo recipe transfer"), log.toString());
        assertEquals(List.of(), grid(otherTerminal));
        assertEquals(4, other.stored(PLANK));
    }
}
