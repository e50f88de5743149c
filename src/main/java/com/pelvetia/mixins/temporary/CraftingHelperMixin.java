/*
 * Intercepts the crafting terminal's recipe transfer when the craft-missing flag is set. Instead
 * of the normal transfer, it builds a nine-slot template grid and the recipe's single output, and
 * hands both to TemporaryPseudoCraftingClient.fillAndSend. The injected handler runs at the start
 * of performTransfer and cancels the original only after that hand-off, so every early return
 * leaves the normal transfer to run. Each grid slot's template is picked from the network's
 * ingredient priorities, which are built with a comparator on stored amount.
 */
package com.pelvetia.mixins.temporary;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.integration.modules.itemlists.CraftingHelper;
import appeng.integration.modules.itemlists.EncodingHelper;
import appeng.menu.me.common.GridInventoryEntry;
import appeng.menu.me.items.CraftingTermMenu;
import appeng.util.CraftingRecipeUtil;

import com.pelvetia.network.FillTemporaryPseudoCraftingPayload;
import com.pelvetia.network.TemporaryPseudoCraftingClient;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingHelper.class, remap = false)
public abstract class CraftingHelperMixin {
    /**
     * Comparator handed to EncodingHelper.getIngredientPriorities; it orders network entries by
     * their stored amount.
     */
    @Unique
    private static final Comparator<GridInventoryEntry> PELVETIA_ENTRY_COMPARATOR =
            Comparator.comparing(GridInventoryEntry::getStoredAmount);

    @Inject(method = "performTransfer", at = @At("HEAD"), cancellable = true, require = 1)
    private static void pelvetia$transferTemporaryPseudoRecipe(
            CraftingTermMenu menu,
            @Nullable ResourceLocation recipeId,
            Recipe<?> recipe,
            boolean craftMissing,
            CallbackInfo callback) {
        // Plain transfers without craft-missing fall through to the original method unchanged.
        if (!craftMissing) {
            return;
        }

        var output = recipe.getResultItem(menu.getPlayer().level().registryAccess());
        AEItemKey outputKey = AEItemKey.of(output);
        // Outputs that are empty or cannot be made into an item key are left to the normal
        // transfer.
        if (outputKey == null || output.isEmpty()) {
            return;
        }

        // An id that the level's recipe manager cannot resolve is sent as null, so the server
        // skips recipe validation and derives ingredients from the templates alone.
        if (recipeId != null && menu.getPlayer().level().getRecipeManager().byKey(recipeId).isEmpty()) {
            recipeId = null;
        }
        // Missing inputs go out as an empty list, which makes the server work them out from the
        // filled grid; the output amount is the recipe result's count.
        TemporaryPseudoCraftingClient.fillAndSend(
                menu,
                recipeId,
                pelvetia$findGoodTemplateItems(recipe, menu),
                List.of(),
                List.of(new GenericStack(outputKey, output.getCount())));
        // Cancelling at HEAD skips the whole original performTransfer body.
        callback.cancel();
    }

    @Unique
    private static NonNullList<ItemStack> pelvetia$findGoodTemplateItems(Recipe<?> recipe, CraftingTermMenu menu) {
        var ingredientPriorities = EncodingHelper.getIngredientPriorities(menu, PELVETIA_ENTRY_COMPARATOR);
        var templateItems = NonNullList.withSize(FillTemporaryPseudoCraftingPayload.CRAFTING_GRID_SIZE, ItemStack.EMPTY);
        var ingredients = CraftingRecipeUtil.ensure3by3CraftingMatrix(recipe);
        for (int i = 0; i < ingredients.size(); i++) {
            var ingredient = ingredients.get(i);
            if (ingredient.isEmpty()) {
                continue;
            }

            // Among network keys matching this slot's ingredient, the one with the highest
            // priority value wins; for example, keys with priorities 3 and 7 give the 7 one. With
            // no match, the ingredient's first listed item is used.
            var stack = ingredientPriorities.entrySet().stream()
                    .filter(entry -> entry.getKey() instanceof AEItemKey key && key.matches(ingredient))
                    .max(Comparator.comparingInt(Map.Entry::getValue))
                    .map(entry -> ((AEItemKey) entry.getKey()).toStack())
                    .orElse(ingredient.getItems()[0]);
            templateItems.set(i, stack);
        }

        return templateItems;
    }
}
