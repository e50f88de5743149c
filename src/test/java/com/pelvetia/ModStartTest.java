/*
 * Loads the mod container and checks what start-up registers. This covers both card items under
 * the mod's namespace, the creative tab's contents and icon, and every common config value with
 * its default and bounds. It also covers the three server-bound payloads with their codecs and
 * handlers, and which machines accept each card. A second test checks that the client side exposes
 * a config screen factory.
 */
package com.pelvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEParts;

import com.pelvetia.items.ForceCraftingCardItem;
import com.pelvetia.items.PseudoCraftingCardItem;
import com.pelvetia.network.FillTemporaryPseudoCraftingPayload;
import com.pelvetia.network.RequesterForceStatePayload;
import com.pelvetia.network.StartTemporaryPseudoCraftingPayload;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class ModStartTest {
    @Test
    void modStartRegistersCardsTabConfigPayloadsAndUpgrades() throws Exception {
        // Loading the container runs the mod's setup, so every registration asserted below must
        // exist after this line.
        ModContainer container = StandInLoader.load();

        // assertInstanceOf returns its argument cast, so pseudo and force are reused for the
        // identity checks that follow.
        Item pseudo = assertInstanceOf(PseudoCraftingCardItem.class, PELVETIAItems.PSEUDO_CRAFTING_CARD.get());
        Item force = assertInstanceOf(ForceCraftingCardItem.class, PELVETIAItems.FORCE_CRAFTING_CARD.get());
        // assertSame requires the registry to hold these very instances under the ids
        // "pelvetia:pseudo_crafting_card" and "pelvetia:force_crafting_card".
        assertSame(pseudo, BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("pelvetia", "pseudo_crafting_card")));
        assertSame(force, BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("pelvetia", "force_crafting_card")));

        var tab = PELVETIACreativeTabs.MAIN.get();
        // The comparison is order-sensitive: the tab shows exactly the pseudo card and then the
        // force card, with no other items.
        assertEquals(List.of(pseudo, force), tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertSame(pseudo, tab.getIconItem().getItem());

        var spec = assertInstanceOf(ModConfigSpec.class, container.getConfig(ModConfig.Type.COMMON));
        // Each value is compared as its dotted path, default, minimum and maximum, in declaration
        // order. Booleans carry null bounds, and the reserve amount uses long bounds up to
        // Integer.MAX_VALUE; a boxed Integer never equals a Long here.
        assertEquals(List.of(
                Arrays.asList("crafting.graphOptimizationEnabled", true, null, null),
                Arrays.asList("crafting.memoizationCacheSize", 10_000, 0, 100_000),
                Arrays.asList("crafting.craftingCalculationPausingInterval", 10_000, 1, 10_000_000),
                Arrays.asList("crafting.recursiveIngredientReserveEnabled", true, null, null),
                Arrays.asList("crafting.recursiveIngredientReserveAmount", 1L, 0L, (long) Integer.MAX_VALUE),
                Arrays.asList("crafting.performanceMetricsEnabled", false, null, null)),
                spec.getValues().stream().map(value -> Arrays.asList(
                        String.join(".", value.getPath()), value.getDefault(), value.getMin(), value.getMax())).toList());

        // The registrar map is keyed by payload type, so the loop below can look up each type's
        // registered entry.
        var payloads = PayloadRegistrar.PLAY_TO_SERVER;
        // The host registers its own payloads too; the mod's are the three in its namespace.
        assertEquals(3, payloads.keySet().stream()
                .filter(type -> type.id().namespace().equals(AE2CraftingPlanImprove.MODID)).count());
        // Map.of has no fixed iteration order, which is fine because each entry is checked on its
        // own.
        for (var codec : Map.of(
                RequesterForceStatePayload.TYPE, RequesterForceStatePayload.STREAM_CODEC,
                StartTemporaryPseudoCraftingPayload.TYPE, StartTemporaryPseudoCraftingPayload.STREAM_CODEC,
                FillTemporaryPseudoCraftingPayload.TYPE, FillTemporaryPseudoCraftingPayload.STREAM_CODEC).entrySet()) {
            // The codec must be the payload's own STREAM_CODEC instance, not merely an equal one.
            assertSame(codec.getValue(), payloads.get(codec.getKey()).codec());
            assertNotNull(payloads.get(codec.getKey()).handler());
        }

        // Both forms of the pattern provider take one pseudo card and refuse the force card.
        for (Item machine : List.of(AEBlocks.PATTERN_PROVIDER, AEParts.PATTERN_PROVIDER)) {
            assertEquals(1, Upgrades.getMaxInstallable(pseudo, machine));
            assertEquals(0, Upgrades.getMaxInstallable(force, machine));
        }
        // Interfaces, export buses and level emitters take one force card and refuse the pseudo
        // card, the reverse of pattern providers.
        for (Item machine : List.of(AEBlocks.INTERFACE, AEParts.INTERFACE, AEParts.EXPORT_BUS, AEParts.LEVEL_EMITTER)) {
            assertEquals(1, Upgrades.getMaxInstallable(force, machine));
            assertEquals(0, Upgrades.getMaxInstallable(pseudo, machine));
        }
    }

    @Test
    void clientStartRegistersConfigScreen() throws Exception {
        ModContainer container = StandInLoader.load();

        // orElseThrow fails the test if no factory was registered. The screen is then built with a
        // null parent.
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(container, null));
    }
}
