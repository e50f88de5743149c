/*
 * Tests the force crafting card and the merging of requests into running jobs. Machines, emitters
 * and screens with the card start or show crafting. A forced job starts with missing items and
 * finishes once they arrive, while a crafting card refuses the same request. Terminal requests
 * join a running job for the same output under set rules for picking the CPU. Prepared inputs roll
 * back only their own share, and refused forced submissions move nothing. halfStocked, bus,
 * terminalPlan and start build the fixtures each test combines.
 */
package com.pelvetia.force;

import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.UnsuitableCpus;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.ITerminalHost;
import appeng.client.gui.implementations.IOBusScreen;
import appeng.client.gui.implementations.StorageLevelEmitterScreen;
import appeng.core.definitions.AEItems;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.helpers.InterfaceLogic;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.menu.MenuOpener;
import appeng.menu.implementations.IOBusMenu;
import appeng.menu.implementations.StorageLevelEmitterMenu;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.parts.AEBasePart;
import appeng.parts.automation.ExportBusPart;
import appeng.parts.automation.StorageLevelEmitterPart;

import com.mojang.authlib.GameProfile;
import com.pelvetia.PELVETIAItems;
import com.pelvetia.TestWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.junit.jupiter.api.Test;

class ForceCraftingTest {
    private static final IActionSource SRC = IActionSource.empty();
    /**
     * One player shared by all tests to open menus. terminalPlan reads its currently open menu.
     */
    private static final ServerPlayer PLAYER = new ServerPlayer(TestWorld.LEVEL, new GameProfile(UUID.randomUUID(), "p"));

    private final TestWorld w = new TestWorld();
    private final AEItemKey out = item("force_out");
    private final AEItemKey in = item("force_in");

    private static ItemStack forceCard() {
        return new ItemStack(PELVETIAItems.FORCE_CRAFTING_CARD.get());
    }

    /** Two inputs make one output; the network holds only one input. */
    private CraftingCPUCluster halfStocked() {
        w.pattern(List.of(stack(in, 2)), List.of(stack(out, 1)));
        w.stock(in, 1);
        // A CPU of 10,000 bytes, so jobs have a CPU to run on.
        return w.cpu(10_000);
    }

    private ExportBusPart bus(ItemLike card) {
        // Exports the output item, so with a card it requests crafting of that item.
        var bus = new ExportBusPart(w.grid, null, out);
        bus.getUpgrades().addItems(new ItemStack(card));
        return bus;
    }

    @Test
    void forceCardEnablesCraftingInMachinesAndScreens() throws Exception {
        w.pattern(List.of(stack(in, 1)), List.of(stack(out, 1)));
        w.stock(in, 10);
        w.cpu(10_000);
        // Both interfaces stock one output, one hosted by a plain object and one by a part. Each
        // gets the card, and the test waits until both hold their item and the bus has exported
        // some.
        var block = new InterfaceLogic(w.grid, new Object(), stack(out, 1));
        var part = new InterfaceLogic(w.grid, new AEBasePart(null) {}, stack(out, 1));
        block.getUpgrades().addItems(forceCard());
        part.getUpgrades().addItems(forceCard());
        var bus = bus(PELVETIAItems.FORCE_CRAFTING_CARD.get());
        w.tickUntil(() -> block.getStorage().get(out) == 1 && part.getStorage().get(out) == 1
                && bus.getExported().get(out) > 0, 100);

        var emitted = item("force_emitted");
        var emitter = new StorageLevelEmitterPart(w.grid, null, emitted);
        emitter.getUpgrades().addItems(forceCard());
        // An emitter with the force card has direct output. A plan for its item counts all 3 as
        // emitted even though no pattern makes it.
        assertTrue(emitter.hasDirectOutput());
        ICraftingPlan plan = w.plan(emitted, 3);
        assertEquals(3, plan.emittedItems().get(emitted));
        assertTrue(w.grid.getCraftingService().submitJob(plan, null, null, false, SRC).successful());
        assertTrue(emitter.isEmitting());

        var busScreen = new IOBusScreen(new IOBusMenu(0, PLAYER.getInventory(), bus));
        busScreen.updateBeforeRender();
        // With the force card, the bus screen shows the crafting mode and hides the fuzzy mode.
        assertTrue(busScreen.craftingModeVisible);
        assertFalse(busScreen.fuzzyModeVisible);
        var emitterScreen = new StorageLevelEmitterScreen(new StorageLevelEmitterMenu(0, PLAYER.getInventory(), emitter));
        emitterScreen.updateBeforeRender();
        assertTrue(emitterScreen.craftingModeVisible);
    }

    @Test
    void forceCardStartsJobWithMissingItemsThatFinishesWhenTheyArrive() {
        var cpu = halfStocked();
        var bus = bus(PELVETIAItems.FORCE_CRAFTING_CARD.get());
        // The forced bus request starts a job even though only 1 of the 2 inputs exists.
        w.tickUntil(cpu.getLogic()::hasJob, 20);
        for (int tick = 0; tick < 5; tick++) {
            w.grid.tick();
        }
        // The one stored input moved into the CPU, and the job waits for the other.
        assertEquals(0, w.stored(in));
        assertEquals(1, cpu.getLogic().getInventory().list.get(in));
        assertEquals(1, cpu.getLogic().getWaitingFor(in));

        // The missing input arrives, and the job finishes and exports the output.
        w.grid.getStorageService().getInventory().insert(in, 1, Actionable.MODULATE, SRC);
        w.tickUntil(() -> bus.getExported().get(out) == 1, 20);
    }

    @Test
    void craftingCardRequestWithMissingItemsIsRefused() throws Exception {
        var cpu = halfStocked();
        var bus = bus(AEItems.CRAFTING_CARD);
        // Ten ticks pass without a job, and the stored input stays where it was.
        for (int tick = 0; tick < 10; tick++) {
            w.grid.tick();
        }
        assertFalse(cpu.getLogic().hasJob());
        assertEquals(1, w.stored(in));
        // Submitting the same plan with the crafting-card bus as requester is refused as
        // incomplete.
        assertEquals(CraftingSubmitResult.INCOMPLETE_PLAN,
                w.grid.getCraftingService().submitJob(w.plan(out, 1), bus, null, false, SRC));
    }

    /** The terminal's Start: plans through the crafting confirm menu and submits with no machine. */
    private CraftConfirmMenu terminalPlan(int amount) {
        // Opens the craft confirm menu on a fresh grid node and plans the amount. It broadcasts
        // menu changes each tick until a plan appears, for at most 100 ticks.
        var node = w.grid.addNode(new Object(), null, null);
        MenuOpener.open(CraftConfirmMenu.TYPE, PLAYER, player -> (ITerminalHost) () -> node);
        var menu = (CraftConfirmMenu) PLAYER.containerMenu;
        menu.planJob(out, amount, CalculationStrategy.REPORT_MISSING_ITEMS);
        w.tickUntil(() -> {
            menu.broadcastChanges();
            return menu.getPlan() != null;
        }, 100);
        return menu;
    }

    // Plans are made before any job starts, so no job advances while the next is planned.
    private void start(ICraftingPlan plan, CraftingCPUCluster cpu) {
        assertTrue(w.grid.getCraftingService().submitJob(plan, null, cpu, false, SRC).successful());
    }

    @Test
    void terminalRequestJoinsRunningJobForSameOutput() throws Exception {
        w.pattern(List.of(stack(in, 1)), List.of(stack(out, 1)));
        w.stock(in, 10);
        var running = w.cpu(10_000);
        var idle = w.cpu(10_000);
        var menu = terminalPlan(3);
        start(w.plan(out, 2), running);
        menu.startJob();
        assertNull(menu.getPlan());
        // The terminal plan of 3 joined the running job of 2, so the idle CPU stays empty.
        assertEquals(5, running.getFinalOutput().amount());
        assertFalse(idle.getLogic().hasJob());

        w.tickUntil(() -> w.stored(out) == 5, 50);
        assertFalse(running.getLogic().hasJob());
        // 5 crafts used 5 of the 10 inputs.
        assertEquals(5, w.stored(in));
    }

    @Test
    void noMergeIntoSuspendedJobOtherOutputOrFullCpu() throws Exception {
        w.pattern(List.of(stack(in, 1)), List.of(stack(out, 1)));
        var other = item("force_other");
        w.pattern(List.of(stack(in, 1)), List.of(stack(other, 1)));
        w.stock(in, 10);
        var menu = terminalPlan(1);
        var plans = List.of(w.plan(out, 1), w.plan(other, 1), w.plan(out, 1));
        var suspended = w.cpu(10_000);
        var otherOutput = w.cpu(10_000);
        // One byte too small to hold two such plans, so it cannot take a merge.
        var full = w.cpu(plans.get(0).bytes() * 2 - 1);
        start(plans.get(0), suspended);
        suspended.getLogic().setJobSuspended(true);
        start(plans.get(1), otherOutput);
        start(plans.get(2), full);
        // Created after the others have started, so it is the only idle CPU.
        var free = w.cpu(10_000);

        menu.startJob();
        // Every CPU keeps an amount of 1, so the terminal's job went to the free CPU and joined
        // none of the others.
        for (var cpu : List.of(free, suspended, otherOutput, full)) {
            assertEquals(1, cpu.getFinalOutput().amount());
        }
    }

    @Test
    void mergeTargetIsPreferredThenMostCoProcessorsThenSmallestStorage() throws Exception {
        w.pattern(List.of(stack(in, 1)), List.of(stack(out, 1)));
        w.stock(in, 10);
        var plans = new ArrayList<ICraftingPlan>();
        for (int i = 0; i < 7; i++) {
            plans.add(w.plan(out, 1));
        }
        var small = w.cpu(5_000);
        var large = w.cpu(10_000);
        // Built with 2 as its third argument, where the preferred cluster below gets 0.
        var coProcessors = new CraftingCPUCluster(w.grid, 10_000, 2);
        var preferred = new CraftingCPUCluster(w.grid, 10_000, 0);
        preferred.setPreferredFor(SRC);
        for (var cpu : List.of(small, large, coProcessors, preferred)) {
            // Starts four of the seven plans, one on each CPU. The other three are submitted
            // below.
            start(plans.removeLast(), cpu);
        }
        for (var expected : List.of(preferred, coProcessors, small)) {
            assertTrue(w.grid.getCraftingService().submitJob(plans.removeLast(), null, null, false, SRC).successful());
            assertEquals(2, expected.getFinalOutput().amount());
            // Suspending the CPU that just took a merge rules it out of the next round. The picks
            // go preferred first, then coProcessors, then small, the smaller of the two plain
            // CPUs, so large never merges.
            expected.getLogic().setJobSuspended(true);
        }
        assertEquals(1, large.getFinalOutput().amount());
    }

    @Test
    void preparedInputsRollBackOnlyTheirShareAndNotOnceCommitted() throws Exception {
        w.pattern(List.of(stack(in, 3)), List.of(stack(out, 1)));
        w.stock(in, 2);
        var plan = w.plan(out, 1);
        var cpu = w.cpu(10_000).getLogic();
        // Five inputs the CPU already holds, which are not counted toward the plan.
        cpu.getInventory().insert(in, 5, Actionable.MODULATE);

        var prepared = ForceCraftingCpuHelper.prepareInitialItems(plan, w.grid, cpu, SRC);
        // The plan needs 3 inputs. The 2 stored ones move into the CPU and 1 stays missing, even
        // though the CPU already holds 5.
        assertEquals(1, prepared.remainingMissing().get(in));
        assertEquals(0, w.stored(in));
        // One moved item is used up; only the other goes back, and the CPU's own five stay.
        cpu.getInventory().extract(in, 1, Actionable.MODULATE);
        // One moved input was used up, so the rollback returns only the other one.
        prepared.rollback();
        assertEquals(1, w.stored(in));
        assertEquals(5, cpu.getInventory().list.get(in));

        prepared = ForceCraftingCpuHelper.prepareInitialItems(plan, w.grid, cpu, SRC);
        // After commit, the rollback returns nothing. The one newly moved input stays, leaving the
        // CPU with 6.
        prepared.commit();
        prepared.rollback();
        assertEquals(0, w.stored(in));
        assertEquals(6, cpu.getInventory().list.get(in));
    }

    @Test
    void forcedSubmissionResultsMoveNothingOnRefusal() throws Exception {
        w.pattern(List.of(stack(in, 2)), List.of(stack(out, 1)));
        w.stock(in, 1);
        var iface = new InterfaceLogic(w.grid, new Object());
        iface.getUpgrades().addItems(forceCard());
        var service = w.grid.getCraftingService();
        var plan = w.plan(out, 1);
        // A forced submission with no CPU at all is refused.
        assertEquals(CraftingSubmitResult.NO_CPU_FOUND, service.submitJob(plan, iface, null, false, SRC));
        // Missing items alone, with nothing to craft or emit, never start.
        assertEquals(CraftingSubmitResult.INCOMPLETE_PLAN,
                service.submitJob(w.plan(item("force_none"), 1), iface, null, false, SRC));

        var busy = w.cpu(10_000);
        // With a CPU, the forced job starts and takes the one stored input.
        assertTrue(service.submitJob(plan, iface, null, false, SRC).successful());
        w.stock(in, 1);
        // Once the only CPU is busy, the refusal reports its unsuitable CPUs. Naming the busy CPU,
        // or a CPU one byte too small, gives the matching result.
        var result = (CraftingSubmitResult) service.submitJob(plan, iface, null, false, SRC);
        assertEquals(new UnsuitableCpus(0, 1, 0, 0), result.unsuitableCpus());
        assertEquals(CraftingSubmitResult.CPU_BUSY, service.submitJob(plan, iface, busy, false, SRC));
        assertEquals(CraftingSubmitResult.CPU_TOO_SMALL, service.submitJob(plan, iface, w.cpu(plan.bytes() - 1), false, SRC));
        // The second stocked input is still there, so none of the refusals moved anything.
        assertEquals(1, w.stored(in));
    }
}
