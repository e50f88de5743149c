/*
 * Registers the mod's three client-to-server payloads and runs the server side of the two
 * temporary pseudo crafting requests. A start request builds a provider straight from the client's
 * inputs and outputs. A fill request first checks any recipe id against the server's recipe, then
 * fills the terminal grid through AE2's own fill packet. After that it works out which inputs are
 * still missing and starts temporary crafting for them. Both handlers act only while the player's
 * current menu is the connected crafting terminal named by the payload, and they log and drop any
 * request that throws.
 */
package com.pelvetia.network;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.network.serverbound.FillCraftingGridFromRecipePacket;
import appeng.menu.me.items.CraftingTermMenu;
import appeng.util.CraftingRecipeUtil;

import com.pelvetia.AE2CraftingPlanImprove;
import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;
import com.pelvetia.temporary.TemporaryPseudoCraftingTermMenu;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class PelveTiaNetwork {
    private PelveTiaNetwork() {
    }

    /**
     * Both temporary payloads are handled through enqueueWork on the server thread; the requester
     * payload's own handle enqueues its work itself.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToServer(
                        RequesterForceStatePayload.TYPE,
                        RequesterForceStatePayload.STREAM_CODEC,
                        (payload, context) -> RequesterForceStatePayload.handle(payload, context))
                .playToServer(
                        StartTemporaryPseudoCraftingPayload.TYPE,
                        StartTemporaryPseudoCraftingPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> handle(payload, context.player())))
                .playToServer(
                        FillTemporaryPseudoCraftingPayload.TYPE,
                        FillTemporaryPseudoCraftingPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> handle(payload, context.player())));
    }

    private static void handle(StartTemporaryPseudoCraftingPayload payload, Player player) {
        // Stale or mismatched requests are ignored: the player must have this exact container open
        // and the terminal must be connected to a grid.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(serverPlayer.containerMenu instanceof CraftingTermMenu menu)
                || menu.containerId != payload.containerId()
                || !isConnected(menu)) {
            return;
        }

        // Provider construction or startup failures are logged with the sender's name instead of
        // propagating.
        try {
            var provider = new TemporaryPseudoCraftingProvider(payload.inputs(), payload.outputs());
            ((TemporaryPseudoCraftingTermMenu) menu).pelvetia$startTemporaryPseudoCrafting(provider);
        } catch (RuntimeException exception) {
            AE2CraftingPlanImprove.LOGGER.warn(
                    "Rejected invalid temporary pseudo crafting request from {}",
                    serverPlayer.getGameProfile().getName(),
                    exception);
        }
    }

    /**
     * Validation happens before the grid is filled, so a mismatched request changes nothing.
     */
    private static void handle(FillTemporaryPseudoCraftingPayload payload, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(serverPlayer.containerMenu instanceof CraftingTermMenu menu)
                || menu.containerId != payload.containerId()
                || !isConnected(menu)) {
            return;
        }

        try {
            validateRegisteredRecipe(menu, payload);
            var fillPacket = new FillCraftingGridFromRecipePacket(
                    payload.recipeId(),
                    payload.ingredientTemplates(),
                    false);
            fillPacket.handleOnServer(serverPlayer);
            // The fill can change the open menu or its connection, so both are checked again
            // before going on.
            if (serverPlayer.containerMenu != menu || !isConnected(menu)) {
                return;
            }

            // The grid's storage cache is invalidated after the fill and before missing inputs are
            // computed.
            menu.getGridNode().getGrid().getStorageService().invalidateCache();
            // An empty list from the client means the server computes what is missing by comparing
            // the filled grid with the desired ingredients.
            var missingInputs = payload.missingInputs().isEmpty()
                    ? collectMissingInputs(menu, getDesiredIngredients(menu, payload))
                    : payload.missingInputs();
            // When the grid is already complete, no temporary crafting is started.
            if (missingInputs.isEmpty()) {
                return;
            }

            var provider = new TemporaryPseudoCraftingProvider(missingInputs, payload.outputs());
            ((TemporaryPseudoCraftingTermMenu) menu).pelvetia$startTemporaryPseudoCrafting(provider);
        } catch (RuntimeException exception) {
            AE2CraftingPlanImprove.LOGGER.warn(
                    "Rejected invalid temporary pseudo recipe transfer from {}",
                    serverPlayer.getGameProfile().getName(),
                    exception);
        }
    }

    /**
     * Only runs when a recipe id is present. It throws IllegalArgumentException, which the caller
     * logs, unless the id resolves to a recipe and the payload's sole output equals that recipe's
     * result item and count. Each claimed missing item must also fill a distinct recipe slot.
     */
    private static void validateRegisteredRecipe(
            CraftingTermMenu menu,
            FillTemporaryPseudoCraftingPayload payload) {
        if (payload.recipeId() == null) {
            return;
        }

        var recipeOptional = menu.getPlayer().level().getRecipeManager().byKey(payload.recipeId());
        if (recipeOptional.isEmpty()) {
            throw new IllegalArgumentException("Unknown recipe id");
        }

        var recipe = recipeOptional.get().value();
        var result = recipe.getResultItem(menu.getPlayer().level().registryAccess());
        var resultKey = AEItemKey.of(result);
        var output = payload.outputs().getFirst();
        if (payload.outputs().size() != 1
                || resultKey == null
                || !resultKey.equals(output.what())
                || result.getCount() != output.amount()) {
            throw new IllegalArgumentException("Temporary output does not match the registered recipe");
        }

        var ingredients = CraftingRecipeUtil.ensure3by3CraftingMatrix(recipe);
        var claimed = new boolean[ingredients.size()];
        for (var temporaryInput : payload.missingInputs()) {
            if (!(temporaryInput.what() instanceof AEItemKey key)) {
                throw new IllegalArgumentException("Registered crafting recipes only accept item inputs");
            }

            // Each unit of each input claims one unused matching slot. For example, with three
            // plank slots, a claim of four planks fails on the fourth unit because no free slot is
            // left.
            for (long amount = temporaryInput.amount(); amount > 0; amount--) {
                boolean matched = false;
                for (int i = 0; i < ingredients.size(); i++) {
                    if (!claimed[i] && ingredients.get(i).test(key.toStack())) {
                        claimed[i] = true;
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    throw new IllegalArgumentException("Temporary input does not match the registered recipe");
                }
            }
        }
    }

    /**
     * Compares each crafting-matrix slot with the desired ingredient at the same index, so
     * ingredients must have an entry for every slot. A slot counts as missing when its ingredient
     * is non-empty and the current stack does not satisfy it, and it is charged one of the
     * ingredient's first listed item. Two empty slots that want iron give one stack of two iron,
     * in first-seen order; addExact throws on overflow.
     */
    static List<GenericStack> collectMissingInputs(CraftingTermMenu menu, List<Ingredient> ingredients) {
        var missing = new LinkedHashMap<AEItemKey, Long>();
        var matrix = menu.getCraftingMatrix();
        for (int i = 0; i < matrix.size(); i++) {
            var ingredient = ingredients.get(i);
            if (ingredient.isEmpty() || ingredient.test(matrix.getStackInSlot(i))) {
                continue;
            }

            var template = ingredient.getItems()[0];
            var key = AEItemKey.of(template);
            if (key != null) {
                missing.merge(key, 1L, Math::addExact);
            }
        }

        return missing.entrySet().stream()
                .map(entry -> new GenericStack(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Uses the resolved recipe's 3x3 ingredients when the id is known. Otherwise it builds
     * single-item ingredients from the templates, and empty templates stay Ingredient.EMPTY.
     */
    private static NonNullList<Ingredient> getDesiredIngredients(
            CraftingTermMenu menu,
            FillTemporaryPseudoCraftingPayload payload) {
        if (payload.recipeId() != null) {
            var recipe = menu.getPlayer().level().getRecipeManager().byKey(payload.recipeId()).orElse(null);
            if (recipe != null) {
                return CraftingRecipeUtil.ensure3by3CraftingMatrix(recipe.value());
            }
        }

        var ingredients = NonNullList.withSize(FillTemporaryPseudoCraftingPayload.CRAFTING_GRID_SIZE, Ingredient.EMPTY);
        for (int i = 0; i < ingredients.size(); i++) {
            var template = payload.ingredientTemplates().get(i);
            if (!template.isEmpty()) {
                ingredients.set(i, Ingredient.of(template));
            }
        }
        return ingredients;
    }

    /**
     * The grid node and grid are checked for null before the link status is read.
     */
    private static boolean isConnected(CraftingTermMenu menu) {
        return menu.isValidMenu()
                && menu.getGridNode() != null
                && menu.getGridNode().getGrid() != null
                && menu.getLinkStatus().connected();
    }
}
