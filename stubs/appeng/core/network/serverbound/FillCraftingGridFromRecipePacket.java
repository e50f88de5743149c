// Stand-in for AE2's FillCraftingGridFromRecipePacket: fills the open crafting terminal's grid
// from network storage. It registers itself as a client-to-server payload.
package appeng.core.network.serverbound;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.menu.me.items.CraftingTermMenu;
import appeng.util.CraftingRecipeUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Fills the open crafting terminal's grid: each stack in the grid goes back to network storage,
 * then each empty slot takes one stored item that its ingredient accepts, trying the template
 * first. Unlike AE2, the handler never reads craftMissing, so nothing is requested for crafting,
 * and it never draws from the player's inventory, so a slot with no match in storage stays empty.
 */
public record FillCraftingGridFromRecipePacket(@Nullable ResourceLocation recipeId, List<ItemStack> ingredientTemplates,
        boolean craftMissing) implements CustomPacketPayload {
    public static final Type<FillCraftingGridFromRecipePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ae2", "fill_crafting_grid_from_recipe"));

    static {
        new PayloadRegistrar("ae2").playToServer(TYPE, StreamCodec.of(FillCraftingGridFromRecipePacket::write,
                FillCraftingGridFromRecipePacket::read), (packet, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        packet.handleOnServer(player);
                    }
                }));
    }

    @Override
    public Type<FillCraftingGridFromRecipePacket> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, FillCraftingGridFromRecipePacket packet) {
        buffer.writeBoolean(packet.recipeId != null);
        if (packet.recipeId != null) {
            buffer.writeResourceLocation(packet.recipeId);
        }
        buffer.writeVarInt(packet.ingredientTemplates.size());
        for (var template : packet.ingredientTemplates) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, template);
        }
        buffer.writeBoolean(packet.craftMissing);
    }

    private static FillCraftingGridFromRecipePacket read(RegistryFriendlyByteBuf buffer) {
        var recipeId = buffer.readBoolean() ? buffer.readResourceLocation() : null;
        var templates = new ArrayList<ItemStack>();
        for (int i = buffer.readVarInt(); i > 0; i--) {
            templates.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
        }
        return new FillCraftingGridFromRecipePacket(recipeId, templates, buffer.readBoolean());
    }

    // Puts what is in the grid back into storage, then takes one matching item per slot: the
    // template first, else any stored item the slot's ingredient accepts.
    public void handleOnServer(ServerPlayer player) {
        if (!(player.containerMenu instanceof CraftingTermMenu menu)
                || menu.getGridNode() == null || menu.getGridNode().getGrid() == null) {
            return;
        }
        var storage = menu.getGridNode().getGrid().getStorageService().getInventory();
        var source = menu.getActionSource();
        var matrix = menu.getCraftingMatrix();
        var recipe = recipeId == null ? null : player.level().getRecipeManager().byKey(recipeId).orElse(null);
        var ingredients = recipe == null ? null : CraftingRecipeUtil.ensure3by3CraftingMatrix(recipe.value());

        for (int slot = 0; slot < matrix.size(); slot++) {
            var current = matrix.getStackInSlot(slot);
            var key = AEItemKey.of(current);
            if (key != null) {
                long stored = storage.insert(key, current.getCount(), Actionable.MODULATE, source);
                matrix.setItemDirect(slot, current.copyWithCount(current.getCount() - (int) stored));
            }
        }

        var available = new KeyCounter();
        storage.getAvailableStacks(available);
        for (int slot = 0; slot < Math.min(matrix.size(), ingredientTemplates.size()); slot++) {
            var template = ingredientTemplates.get(slot);
            var ingredient = ingredients != null ? ingredients.get(slot)
                    : template.isEmpty() ? Ingredient.EMPTY : Ingredient.of(template);
            if (ingredient.isEmpty() || !matrix.getStackInSlot(slot).isEmpty()) {
                continue;
            }
            var candidates = new ArrayList<AEItemKey>();
            if (!template.isEmpty() && ingredient.test(template)) {
                candidates.add(AEItemKey.of(template));
            }
            for (var entry : available) {
                if (entry.getKey() instanceof AEItemKey itemKey && itemKey.matches(ingredient)) {
                    candidates.add(itemKey);
                }
            }
            for (var candidate : candidates) {
                if (storage.extract(candidate, 1, Actionable.MODULATE, source) == 1) {
                    matrix.setItemDirect(slot, candidate.toStack());
                    break;
                }
            }
        }
    }
}
