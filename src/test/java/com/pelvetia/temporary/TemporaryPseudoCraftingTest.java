/*
 * Tests the temporary pseudo crafting flow from a client start request through the confirm menu's
 * plan to a finished job. It also checks how the tracking view counts real inputs and which
 * requests are refused. openTerminal and confirm are shared with RecipeTransferTest. openTerminal
 * must run before any payload is sent, because it registers the server player with
 * PacketDistributor and installs a client player on the same menu. confirm expects that the
 * request has already replaced the terminal with a confirm menu.
 */
package com.pelvetia.temporary;

import static com.pelvetia.TestWorld.LEVEL;
import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.storage.ITerminalHost;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.menu.MenuOpener;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.menu.me.items.CraftingTermMenu;

import com.mojang.authlib.GameProfile;
import com.pelvetia.TestWorld;
import com.pelvetia.crafting.RealInputTrackingInventoryView;
import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;
import com.pelvetia.crafting.TemporaryProviderPlan;
import com.pelvetia.network.StartTemporaryPseudoCraftingPayload;
import com.pelvetia.network.TemporaryPseudoCraftingClient;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

class TemporaryPseudoCraftingTest {
    /**
     * One profile serves both the server player and the client player, so they share one identity.
     */
    static final GameProfile PROFILE = new GameProfile(UUID.randomUUID(), "player");

    /** Opens a crafting terminal on node for a server player, shared with the client player. */
    static CraftingTermMenu openTerminal(@Nullable IGridNode node) {
        var player = new ServerPlayer(LEVEL, PROFILE);
        // The host only supplies the node; a null node gives a terminal with no grid.
        ITerminalHost host = () -> node;
        assertTrue(MenuOpener.open(CraftingTermMenu.TYPE, player, p -> host));
        PacketDistributor.setServerPlayer(player);
        var client = new LocalPlayer(LEVEL, PROFILE);
        // The client player uses the server menu instance, so client sends carry the same
        // container id.
        client.containerMenu = player.containerMenu;
        Minecraft.getInstance().player = client;
        return (CraftingTermMenu) player.containerMenu;
    }

    /** Plans in the confirm menu the terminal's player has open, and starts the job. */
    static TemporaryProviderPlan confirm(TestWorld world, CraftingTermMenu terminal) {
        // The start request must have swapped the player's menu for a confirm menu.
        var confirm = assertInstanceOf(CraftConfirmMenu.class, terminal.getPlayer().containerMenu);
        // Calls broadcastChanges on each tick to move the menu's planning along, for up to 100
        // ticks, until a plan exists.
        world.tickUntil(() -> {
            confirm.broadcastChanges();
            return confirm.getPlan() != null;
        }, 100);
        var plan = confirm.getPlan();
        // The plan must be a real one rather than a simulation.
        assertFalse(plan.simulation());
        confirm.startJob();
        return (TemporaryProviderPlan) plan;
    }

    @Test
    void startPayloadPlansFirstOutputThroughTemporaryProviderAndReturnsInputs() {
        var dust = item("temp_dust");
        var gem = item("temp_gem");
        var world = new TestWorld().stock(dust, 3);
        var cpu = world.cpu(1000);
        var terminal = openTerminal(world.grid.addNode(new Object(), null, null));

        // Three dust go in, and the outputs are two gems followed by one dust; only the first
        // output, the gems, becomes the plan's target.
        TemporaryPseudoCraftingClient.send(List.of(stack(dust, 3)), List.of(stack(gem, 2), stack(dust, 1)));
        var plan = confirm(world, terminal);
        assertEquals(stack(gem, 2), ((ICraftingPlan) plan).finalOutput());
        assertInstanceOf(TemporaryPseudoCraftingProvider.class, plan.pelvetia$temporaryProviders().getFirst());
        // The three dust leave storage while the job runs.
        assertEquals(0, world.stored(dust));
        world.tickUntil(() -> !cpu.getLogic().hasJob(), 20);
        // After the job, the three dust are back and no gems have arrived.
        assertEquals(3, world.stored(dust));
        assertEquals(0, world.stored(gem));
    }

    @Test
    void onlyRealInsertsCancelTrackedRealInputs() {
        var dust = item("temp_dust");
        // A change listener that does nothing.
        var inventory = new ListCraftingInventory(what -> {
        });
        inventory.insert(dust, 10, Actionable.MODULATE);
        var tracking = new RealInputTrackingInventoryView(inventory);
        // Records a real extraction of 10 dust.
        tracking.extract(dust, 10, Actionable.MODULATE);
        // A simulated insert leaves the tally at 10.
        tracking.insert(dust, 4, Actionable.SIMULATE);
        assertEquals(10, tracking.realExtracted().get(dust));
        // A real insert of 4 brings the tally down to 10 - 4 = 6.
        tracking.insert(dust, 4, Actionable.MODULATE);
        assertEquals(6, tracking.realExtracted().get(dust));
    }

    @Test
    void requestForAnotherContainerOrFromUnconnectedTerminalChangesNothing() {
        var dust = List.of(stack(item("temp_dust"), 1));
        var terminal = openTerminal(new TestWorld().grid.addNode(new Object(), null, null));
        // The container id is one past the open menu's, so the request is ignored and the terminal
        // stays open.
        PacketDistributor.sendToServer(new StartTemporaryPseudoCraftingPayload(terminal.containerId + 1, dust, dust));
        assertSame(terminal, terminal.getPlayer().containerMenu);
        // A terminal whose host has no node.
        var unconnected = openTerminal(null);
        TemporaryPseudoCraftingClient.send(dust, dust);
        // The request from the unconnected terminal opens no confirm menu either.
        assertSame(unconnected, unconnected.getPlayer().containerMenu);
    }
}
