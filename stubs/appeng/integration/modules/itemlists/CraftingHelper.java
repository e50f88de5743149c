// Stand-in for AE2's recipe-viewer transfer into the crafting terminal.
package appeng.integration.modules.itemlists;

import appeng.api.stacks.AEItemKey;
import appeng.core.network.serverbound.FillCraftingGridFromRecipePacket;
import appeng.menu.me.common.GridInventoryEntry;
import appeng.menu.me.items.CraftingTermMenu;
import appeng.util.CraftingRecipeUtil;

import java.util.Comparator;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class CraftingHelper {
    // Asks the server to fill the grid, naming for each slot the matching item the network holds
    // most of (else the ingredient's first item).
    public static void performTransfer(CraftingTermMenu menu, @Nullable ResourceLocation recipeId, Recipe<?> recipe,
            boolean craftMissing) {
        var priorities = EncodingHelper.getIngredientPriorities(menu,
                Comparator.comparingLong(GridInventoryEntry::getStoredAmount));
        var ingredients = CraftingRecipeUtil.ensure3by3CraftingMatrix(recipe);
        var templates = NonNullList.withSize(9, ItemStack.EMPTY);
        for (int i = 0; i < ingredients.size(); i++) {
            var ingredient = ingredients.get(i);
            if (!ingredient.isEmpty()) {
                templates.set(i, priorities.entrySet().stream()
                        .filter(entry -> entry.getKey() instanceof AEItemKey key && key.matches(ingredient))
                        .max(Map.Entry.comparingByValue())
                        .map(entry -> ((AEItemKey) entry.getKey()).toStack())
                        .orElse(ingredient.getItems()[0]));
            }
        }
        PacketDistributor.sendToServer(new FillCraftingGridFromRecipePacket(recipeId, templates, craftMissing));
    }
}
