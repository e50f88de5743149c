// Stand-in for ME Requester's request row: shows one request with its submit button.
package com.almostreliable.merequester.client.widgets;

import appeng.client.gui.style.ScreenStyle;

import com.almostreliable.merequester.requester.Request;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;

import org.jetbrains.annotations.Nullable;

public class RequestWidget {
    private final int index;
    private final int x;
    private final int y;
    private final ScreenStyle style;
    private final Map<String, AbstractWidget> subWidgets = new HashMap<>();
    @Nullable
    private Request request;

    public RequestWidget(int index, int x, int y, ScreenStyle style) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.style = style;
    }

    public void postInit() {
        // Only the submit button is added in this stub; the row in ME Requester also holds the
        // state toggle and the amount and batch fields.
        subWidgets.put("request_submit_" + index, new SubmitButton(x + 150, y, style, this::submit));
    }

    public void applyRequest(Request request) {
        this.request = request;
    }

    public Map<String, AbstractWidget> getSubWidgets() {
        return subWidgets;
    }

    // Submitting switches the shown request on or off.
    private void submit() {
        if (request != null) {
            request.updateState(!request.getState());
        }
    }
}
