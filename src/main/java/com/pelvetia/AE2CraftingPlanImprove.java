/*
 * Hooks the mod into the NeoForge lifecycle. The constructor gets the mod event bus from the
 * loader and uses it to register the item and creative-tab deferred registers, the common config
 * spec and two listeners. The network listener hands payload registration to PelveTiaNetwork. The
 * common setup listener attaches the two cards to AE2 machines; by then the items exist, because
 * registries are filled before FMLCommonSetupEvent fires.
 */
package com.pelvetia;

import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEParts;

import com.pelvetia.network.PelveTiaNetwork;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

/**
 * Mod entry point.
 * <p>
 * Registers items, creative tabs, config and networking, and adds the two
 * upgrade cards to the AE2 machines that accept them.
 */
@Mod(AE2CraftingPlanImprove.MODID)
public final class AE2CraftingPlanImprove {
    public static final String MODID = "pelvetia";
    public static final Logger LOGGER = LogUtils.getLogger();

    public AE2CraftingPlanImprove(IEventBus modEventBus, ModContainer modContainer) {
        PELVETIAItems.ITEMS.register(modEventBus);
        PELVETIACreativeTabs.CREATIVE_TABS.register(modEventBus);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        modEventBus.addListener(PelveTiaNetwork::register);
        modEventBus.addListener(this::commonSetup);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork runs this on the main thread after the parallel setup phase. The last
        // argument of each call lets that machine hold at most one of the card.
        event.enqueueWork(() -> {
            Upgrades.add(PELVETIAItems.PSEUDO_CRAFTING_CARD.get(), AEBlocks.PATTERN_PROVIDER, 1);
            Upgrades.add(PELVETIAItems.PSEUDO_CRAFTING_CARD.get(), AEParts.PATTERN_PROVIDER, 1);
            Upgrades.add(PELVETIAItems.FORCE_CRAFTING_CARD.get(), AEBlocks.INTERFACE, 1);
            Upgrades.add(PELVETIAItems.FORCE_CRAFTING_CARD.get(), AEParts.INTERFACE, 1);
            Upgrades.add(PELVETIAItems.FORCE_CRAFTING_CARD.get(), AEParts.EXPORT_BUS, 1);
            Upgrades.add(PELVETIAItems.FORCE_CRAFTING_CARD.get(), AEParts.LEVEL_EMITTER, 1);
        });
    }
}
