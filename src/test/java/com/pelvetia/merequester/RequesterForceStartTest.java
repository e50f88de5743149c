/*
 * Tests a force-start flag added to a requester's request, which lets a request whose plan is
 * missing inputs start crafting anyway. The constructor builds the shared setup. It has a grid
 * whose only pattern turns a log into four planks, a requester whose first request asks for eight
 * planks, and an anonymous menu holding that requester. It also makes a server player with the
 * menu open, registered with PacketDistributor so that sendToServer payloads reach it. One test
 * toggles the flag from the client widget and follows it through save, load, sync and crafting.
 * The other sends payloads that name the wrong menu, requester or slot. The @AfterEach hook clears
 * both static players so no test sees another's player.
 */
package com.pelvetia.merequester;

import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.client.gui.style.ScreenStyle;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.almostreliable.merequester.client.abstraction.RequesterReference;
import com.almostreliable.merequester.client.widgets.RequestWidget;
import com.almostreliable.merequester.client.widgets.SubmitButton;
import com.almostreliable.merequester.requester.Request;
import com.almostreliable.merequester.requester.RequesterBlockEntity;
import com.almostreliable.merequester.requester.abstraction.AbstractRequesterMenu;
import com.almostreliable.merequester.requester.status.StatusState;
import com.mojang.authlib.GameProfile;
import com.pelvetia.TestWorld;
import com.pelvetia.compat.merequester.ForceStartRequest;
import com.pelvetia.network.RequesterForceStatePayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RequesterForceStartTest {
    private static final AEItemKey LOG = item("requester_log");
    private static final AEItemKey PLANKS = item("requester_planks");

    private final TestWorld world = new TestWorld();
    /**
     * The 7 passed here is the value the test later uses to name this requester, both in
     * RequesterReference(7) and as the second payload field; a payload naming 8 must miss it.
     */
    private final RequesterBlockEntity requester = new RequesterBlockEntity(7, world.grid, 1);
    private final Request request = requester.getRequestManager().get(0);
    private final CraftingCPUCluster cpu = world.cpu(1024);
    /**
     * The 3 is the container id that the payloads' first field must match; payloads carrying 4
     * must be ignored.
     */
    private final AbstractRequesterMenu menu = new AbstractRequesterMenu(3) {
    };

    RequesterForceStartTest() {
        // No logs are stocked, so any plan for planks through this pattern lacks its input.
        world.pattern(List.of(stack(LOG, 1)), List.of(stack(PLANKS, 4)));
        request.updateKey(PLANKS, 8);
        menu.addRequester(requester);
        var player = new ServerPlayer(TestWorld.LEVEL, new GameProfile(UUID.randomUUID(), "requester"));
        player.containerMenu = menu;
        PacketDistributor.setServerPlayer(player);
    }

    @AfterEach
    void leave() {
        PacketDistributor.setServerPlayer(null);
        Minecraft.getInstance().player = null;
    }

    /**
     * Casts to the ForceStartRequest interface to read a flag that Request itself does not
     * declare.
     */
    private boolean forced(Request request) {
        return ((ForceStartRequest) request).pelvetia$isForceStart();
    }

    /**
     * Ticks the grid once so the requester can react, then ticks for at most 20 more ticks until
     * the status leaves PLAN, and returns whatever status it reached.
     */
    private StatusState tickPastPlan() {
        world.grid.tick();
        world.tickUntil(() -> request.getClientStatus() != StatusState.PLAN, 20);
        return request.getClientStatus();
    }

    @Test
    void submitToggleForceStartsTheRequestsMissingPlan() {
        // Without logs the eight-plank plan cannot be met, so the request settles on MISSING
        // rather than starting.
        assertEquals(StatusState.MISSING, tickPastPlan());

        // The client player shares the server menu, so the widget resolves requester 7 through the
        // same menu.
        var client = new LocalPlayer(TestWorld.LEVEL, new GameProfile(UUID.randomUUID(), "requester"));
        client.containerMenu = menu;
        Minecraft.getInstance().player = client;
        var widget = new RequestWidget(0, 0, 0, new ScreenStyle());
        widget.postInit();
        // A separate client-side request for requester 7, slot 0; the click must change both it
        // and the server's request.
        var clientRequest = new Request(new RequesterReference(7), 0);
        widget.applyRequest(clientRequest);
        var button = (SubmitButton) widget.getSubWidgets().get("request_submit_0");
        assertEquals("pelvetia.requester.force_start.off", button.getTooltipMessage().get(1).getString());

        button.onClick(0, 0);
        // One click sets the flag on both copies, selects the button and marks the requester as
        // changed, which is what makes it save.
        assertTrue(forced(clientRequest) && button.isSelected() && forced(request) && requester.isChanged());
        assertEquals("pelvetia.requester.force_start.on", button.getTooltipMessage().get(1).getString());

        // Saved and loaded with the request; a copy that differs only in the flag is synced.
        var loaded = new Request(requester, 0);
        // Round-trips the request through NBT; the registry provider argument is null here.
        loaded.deserializeNBT(null, request.serializeNBT(null));
        assertTrue(forced(loaded) && !request.isDifferent(loaded));
        ((ForceStartRequest) loaded).pelvetia$setForceStart(false);
        assertTrue(request.isDifferent(loaded));

        // With force start on, the same missing plan now starts: status LINK, and the CPU's final
        // output is 8 planks, two runs of the four-plank pattern.
        assertEquals(StatusState.LINK, tickPastPlan());
        assertEquals(stack(PLANKS, 8), cpu.getFinalOutput());

        // Resetting the slot also clears the flag.
        request.resetSlot();
        assertFalse(forced(request));
    }

    @Test
    void payloadForAMissingRequestAnotherMenuOrALockedRequestChangesNothing() {
        // Right menu and requester but slot 1, which this test's setup never configures.
        PacketDistributor.sendToServer(new RequesterForceStatePayload(3, 7, 1, false, true));
        // Container id 4 does not match the open menu's 3.
        PacketDistributor.sendToServer(new RequesterForceStatePayload(4, 7, 0, false, true));
        // Requester 8 does not exist in the menu.
        PacketDistributor.sendToServer(new RequesterForceStatePayload(3, 8, 0, false, true));
        world.grid.tick();
        // A forced request would have left PLAN after this tick; PLAN shows that none of the three
        // payloads took effect.
        assertEquals(StatusState.PLAN, request.getClientStatus());
        // This payload names menu 3, requester 7 and slot 0, yet the checks below show it still
        // changes nothing while the request's state is true.
        PacketDistributor.sendToServer(new RequesterForceStatePayload(3, 7, 0, false, true));
        assertTrue(request.getState());
        assertFalse(forced(request) || requester.isChanged());
    }
}
