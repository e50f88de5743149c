// Stand-in for ME Requester's plan state: plans the crafting a request lacks, then submits the plan.
package com.almostreliable.merequester.requester.status;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;

import com.almostreliable.merequester.requester.Request;
import com.almostreliable.merequester.requester.RequesterBlockEntity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public class PlanState {
    @Nullable
    private Future<ICraftingPlan> plan;

    // The grid ticks the calculation; each requester tick looks whether it is done.
    public StatusState handle(RequesterBlockEntity host, int index) {
        if (plan == null) {
            Request request = host.getRequestManager().get(index);
            plan = host.getGrid().getCraftingService().beginCraftingCalculation(host.getLevel(), host,
                    request.getKey(), request.getAmount() - host.getStored(request.getKey()),
                    CalculationStrategy.REPORT_MISSING_ITEMS);
        }
        if (!plan.isDone()) {
            return StatusState.PLAN;
        }
        ICraftingPlan job;
        try {
            job = plan.get();
        } catch (InterruptedException | ExecutionException e) {
            return StatusState.MISSING;
        }
        // A plan that lacks items is not started.
        if (!job.missingItems().isEmpty()) {
            return StatusState.MISSING;
        }
        var result = host.getGrid().getCraftingService().submitJob(job, host, null, false, host.getActionSource());
        return result.successful() ? StatusState.LINK : StatusState.MISSING;
    }
}
