package com.pelvetia;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.client.gui.style.ScreenStyle;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.api.config.Actionable;

import com.almostreliable.merequester.client.abstraction.RequesterReference;
import com.almostreliable.merequester.client.widgets.RequestWidget;
import com.almostreliable.merequester.client.widgets.SubmitButton;
import com.almostreliable.merequester.requester.Request;
import com.almostreliable.merequester.requester.RequesterBlockEntity;
import com.almostreliable.merequester.requester.abstraction.AbstractRequesterMenu;
import com.almostreliable.merequester.requester.status.StatusState;
import com.pelvetia.compat.merequester.ForceStartRequest;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class ScratchRequesterFlowTest {
    @Test
    void flow() throws Exception {
        System.out.println("loader " + getClass().getClassLoader());
        var grid = new Grid(null);
        new CraftingCPUCluster(grid, 1_000_000, 1);
        Item ore = new Item(new Item.Properties()), ingot = new Item(new Item.Properties());
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("t", "ore"), ore);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("t", "ingot"), ingot);
        var provider = new PatternProviderBlockEntity(grid, BlockPos.ZERO);
        provider.getLogic().addPattern(PatternDetailsHelper.encodeProcessingPattern(
                List.of(new GenericStack(AEItemKey.of(ore), 1)), List.of(new GenericStack(AEItemKey.of(ingot), 1))));
        var requester = new RequesterBlockEntity(7, grid, 2);
        for (int i = 0; i < 2; i++) requester.getRequestManager().get(i).updateKey(AEItemKey.of(ingot), 4);
        requester.getRequestManager().get(1).updateState(false);

        // client click on row 0
        var menu = new AbstractRequesterMenu(3) {};
        menu.addRequester(requester);
        var server = new ServerPlayer(new ServerLevel(null, null), new GameProfile(UUID.randomUUID(), "p"));
        server.containerMenu = menu;
        PacketDistributor.setServerPlayer(server);
        var local = new LocalPlayer(null, new GameProfile(UUID.randomUUID(), "p"));
        local.containerMenu = menu;
        Minecraft.getInstance().player = local;

        var clientRequest = new Request(new RequesterReference(7), 0);
        clientRequest.deserializeNBT(null, requester.getRequestManager().get(0).serializeNBT(null));
        var widget = new RequestWidget(0, 0, 0, new ScreenStyle());
        widget.postInit();
        widget.applyRequest(clientRequest);
        ((SubmitButton) widget.getSubWidgets().get("request_submit_0")).onClick(0, 0);
        assertTrue(((ForceStartRequest) requester.getRequestManager().get(0)).pelvetia$isForceStart());
        assertTrue(requester.isChanged());

        requester.getRequestManager().get(1).updateState(true);
        for (int t = 0; t < 20; t++) grid.tick();
        System.out.println("status0=" + requester.getRequestManager().get(0).getClientStatus() + " status1=" + requester.getRequestManager().get(1).getClientStatus());
        assertEquals(StatusState.LINK, requester.getRequestManager().get(0).getClientStatus());
        assertEquals(StatusState.MISSING, requester.getRequestManager().get(1).getClientStatus());
    }
}
