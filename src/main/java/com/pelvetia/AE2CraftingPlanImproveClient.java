/*
 * Registers NeoForge's generic configuration screen as this mod's config screen, and does so only
 * on the client distribution.
 */
package com.pelvetia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = AE2CraftingPlanImprove.MODID, dist = Dist.CLIENT)
public final class AE2CraftingPlanImproveClient {
    public AE2CraftingPlanImproveClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
