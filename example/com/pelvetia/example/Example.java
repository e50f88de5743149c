/*
 * Loads the mod, then prints to standard output what it registered: the names and classes of the
 * two crafting cards, the main creative tab's entries, the common config values with any ranges,
 * and the client-to-server payload types. It also prints how many of each card each of six network
 * machines accepts. It only reads and prints, and the load must come before every other step,
 * since all later lines read what loading registered.
 */
package com.pelvetia.example;

import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEParts;

import com.pelvetia.PELVETIACreativeTabs;
import com.pelvetia.PELVETIAItems;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The example start: run through the stand-in loader (see README), it loads the mod, runs its
 * lifecycle and prints what the mod registered.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        ModContainer container = StandInLoader.load();
        // Both cards are kept in one list so the creative-tab loop and the machine loop below
        // check the same two items.
        List<Item> cards = List.of(PELVETIAItems.PSEUDO_CRAFTING_CARD.get(), PELVETIAItems.FORCE_CRAFTING_CARD.get());
        for (Item card : cards) {
            System.out.println("item: " + BuiltInRegistries.ITEM.getKey(card) + " (" + card.getClass().getSimpleName() + ")");
        }
        for (ItemStack stack : PELVETIACreativeTabs.MAIN.get().getDisplayItems()) {
            System.out.println("creative tab entry: " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        // Prints each value as its dotted path and current value, with a range only when the value
        // has a minimum, for example "config: a.b = 5 in [1, 10]".
        for (var value : ((ModConfigSpec) container.getConfig(ModConfig.Type.COMMON)).getValues()) {
            System.out.println("config: " + String.join(".", value.getPath()) + " = " + value.get()
                    + (value.getMin() != null ? " in [" + value.getMin() + ", " + value.getMax() + "]" : ""));
        }
        // Only the keys of PLAY_TO_SERVER are read, so each registered payload type is printed
        // once by its id.
        for (var type : PayloadRegistrar.PLAY_TO_SERVER.keySet()) {
            System.out.println("payload (client to server): " + type.id());
        }
        // The pattern provider and interface each appear twice, once as a block and once as a
        // part, so both forms are checked for the cards.
        for (Item machine : List.of(AEBlocks.PATTERN_PROVIDER, AEParts.PATTERN_PROVIDER, AEBlocks.INTERFACE,
                AEParts.INTERFACE, AEParts.EXPORT_BUS, AEParts.LEVEL_EMITTER)) {
            for (Item card : cards) {
                // A limit of zero means the machine takes no such card, so only machine and card
                // pairs that accept it are printed.
                if (Upgrades.getMaxInstallable(card, machine) > 0) {
                    System.out.println(BuiltInRegistries.ITEM.getKey(machine) + " accepts "
                            + Upgrades.getMaxInstallable(card, machine) + " x " + BuiltInRegistries.ITEM.getKey(card));
                }
            }
        }
    }
}
