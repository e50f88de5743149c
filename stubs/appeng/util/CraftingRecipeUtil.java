// Stand-in for AE2's CraftingRecipeUtil: only what this mod calls.
package appeng.util;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

public final class CraftingRecipeUtil {
    // The recipe's ingredients in 3x3 slot order, padded with empty ingredients to nine.
    public static NonNullList<Ingredient> ensure3by3CraftingMatrix(Recipe<?> recipe) {
        var ingredients = recipe.getIngredients();
        var matrix = NonNullList.withSize(9, Ingredient.EMPTY);
        for (int i = 0; i < Math.min(9, ingredients.size()); i++) {
            matrix.set(i, ingredients.get(i));
        }
        return matrix;
    }
}
