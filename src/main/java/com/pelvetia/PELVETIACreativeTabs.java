/*
 * Registers one creative tab, keyed "main" in the mod's namespace, that lists both crafting cards
 * and shows the pseudo crafting card as its icon. The deferred register builds the tab lazily, so
 * the item holders are only resolved after item registration has run.
 */
package com.pelvetia;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Creative tabs.
 */
public final class PELVETIACreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, AE2CraftingPlanImprove.MODID);

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.pelvetia"))
                    .icon(() -> new ItemStack(PELVETIAItems.PSEUDO_CRAFTING_CARD.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(PELVETIAItems.PSEUDO_CRAFTING_CARD.get());
                        output.accept(PELVETIAItems.FORCE_CRAFTING_CARD.get());
                    })
                    .build()
    );

    private PELVETIACreativeTabs() {
    }
}
