/*
 * Follows the pseudo crafting card through both pattern provider forms, the block entity and the
 * part. Putting the card into the provider menu's upgrade slot makes the provider offer its
 * pattern in wrapped pseudo form. Both hosts are then saved and loaded on a second grid, their
 * drops and clearing are checked, and a job for one ingot is run through the original grid. The
 * job finishes before the machine's output comes back; the ingot only reaches storage on a later
 * grid tick.
 */
package com.pelvetia.patternprovider;

import static com.pelvetia.TestWorld.LEVEL;
import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.me.Grid;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;
import appeng.menu.implementations.PatternProviderMenu;
import appeng.parts.crafting.PatternProviderPart;

import com.mojang.authlib.GameProfile;
import com.pelvetia.PELVETIAItems;
import com.pelvetia.TestWorld;
import com.pelvetia.crafting.PseudoPatternDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class PseudoCraftingCardTest {
    @Test
    void cardInProviderMenuIsKeptWithProviderAndFinishesJobOnPush() throws Exception {
        var ore = item("pseudo_ore");
        var ingot = item("pseudo_ingot");
        // A processing pattern of one ore into one ingot.
        var encoded = PatternDetailsHelper.encodeProcessingPattern(List.of(stack(ore, 1)), List.of(stack(ingot, 1)));
        var plain = PatternDetailsHelper.decodePattern(AEItemKey.of(encoded), LEVEL);
        var card = PELVETIAItems.PSEUDO_CRAFTING_CARD.get();
        var registries = LEVEL.registryAccess();
        var player = new ServerPlayer(LEVEL, new GameProfile(UUID.randomUUID(), "player"));
        // One ore is stocked, exactly what a single run needs.
        var world = new TestWorld().stock(ore, 1);
        var cpu = world.cpu(1000);
        var block = new PatternProviderBlockEntity(world.grid, BlockPos.ZERO);
        var part = new PatternProviderPart(world.grid, null);
        // Both hosts get the same pattern and a card, so the job below can go through either of
        // them.
        for (PatternProviderLogicHost host : List.of(block, part)) {
            host.getLogic().addPattern(encoded);
            assertTrue(MenuOpener.open(PatternProviderMenu.TYPE, player, p -> host));
            // One slot, one card.
            assertEquals(1, ((AEBaseMenu) player.containerMenu).getUpgrades().addItems(new ItemStack(card, 2)).getCount());
            // With the card in place, the provider lists the wrapped pattern instead of the plain
            // one.
            assertEquals(List.of(PseudoPatternDetails.wrap(plain)), host.getLogic().getAvailablePatterns());
        }

        // Saved and loaded, dropped, cleared.
        var copyGrid = new Grid(LEVEL);
        var blockTag = new CompoundTag();
        block.saveAdditional(blockTag, registries);
        var blockCopy = new PatternProviderBlockEntity(copyGrid, BlockPos.ZERO);
        blockCopy.loadTag(blockTag, registries);
        var partTag = new CompoundTag();
        part.writeToNBT(partTag, registries);
        var partCopy = new PatternProviderPart(copyGrid, null);
        partCopy.readFromNBT(partTag, registries);
        var blockDrops = new ArrayList<ItemStack>();
        blockCopy.addAdditionalDrops(LEVEL, BlockPos.ZERO, blockDrops);
        var partDrops = new ArrayList<ItemStack>();
        partCopy.addAdditionalDrops(partDrops, false);
        for (var drops : List.of(blockDrops, partDrops)) {
            // Both copies drop the pattern first and then the card, which shows the card was saved
            // and loaded with its provider.
            assertEquals(List.of(encoded.getItem(), card), drops.stream().map(ItemStack::getItem).toList());
        }
        blockCopy.clearContent();
        partCopy.clearContent();
        for (var copy : List.of(blockCopy, partCopy)) {
            // After clearContent, the upgrade slot is empty in both copies.
            assertTrue(((IUpgradeableObject) copy).getUpgrades().getStackInSlot(0).isEmpty());
        }

        // The machine takes the plain pattern, and the job is done before its output comes back.
        var plan = world.plan(ingot, 1);
        assertTrue(world.grid.getCraftingService().submitJob(plan, null, null, true, IActionSource.empty()).successful());
        // Waits at most 20 ticks for the CPU to finish its job.
        world.tickUntil(() -> !cpu.getLogic().hasJob(), 20);
        assertEquals(0, world.stored(ingot));
        // One further grid tick brings the ingot into storage, and the ore has been used up.
        world.grid.tick();
        assertEquals(0, world.stored(ore));
        assertEquals(1, world.stored(ingot));
    }
}
