/*
 * Client-side helpers that send temporary pseudo-crafting payloads to the server, but only while
 * the local player's open container is a crafting terminal menu. send takes the container id from
 * that open menu, while fillAndSend proceeds only when the menu passed in is the very one still
 * open. With no player or no such menu, nothing is sent and no error is raised.
 */
package com.pelvetia.network;

import appeng.api.stacks.GenericStack;
import appeng.menu.me.items.CraftingTermMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class TemporaryPseudoCraftingClient {
    private TemporaryPseudoCraftingClient() {
    }

    public static void send(List<GenericStack> inputs, List<GenericStack> outputs) {
        CraftingTermMenu menu = currentCraftingTerminal();
        if (menu != null) {
            // The payload constructor can throw for invalid lists before anything is sent.
            PacketDistributor.sendToServer(new StartTemporaryPseudoCraftingPayload(menu.containerId, inputs, outputs));
        }
    }

    public static void fillAndSend(
            CraftingTermMenu menu,
            @Nullable ResourceLocation recipeId,
            NonNullList<ItemStack> ingredientTemplates,
            List<GenericStack> missingInputs,
            List<GenericStack> outputs) {
        if (menu == currentCraftingTerminal()) {
            PacketDistributor.sendToServer(new FillTemporaryPseudoCraftingPayload(
                    menu.containerId, recipeId, ingredientTemplates, missingInputs, outputs));
        }
    }

    @Nullable
    private static CraftingTermMenu currentCraftingTerminal() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.containerMenu instanceof CraftingTermMenu menu ? menu : null;
    }
}
