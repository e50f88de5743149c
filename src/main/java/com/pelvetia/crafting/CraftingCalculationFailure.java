/*
 * Exception carrying a translatable chat Component for display, with its plain string as the
 * exception message. getCraftingErrorText turns any Throwable into text a player can read.
 */
package com.pelvetia.crafting;

import net.minecraft.network.chat.Component;

/**
 * Carries a user-facing explanation of a failed crafting calculation.
 */
public final class CraftingCalculationFailure extends RuntimeException {
    private static final String CRAFTING_NO_PLAN_KEY = "pelvetia.crafting_no_plan";

    private final Component message;

    public CraftingCalculationFailure(Component message) {
        super(message.getString());
        this.message = message;
    }

    public Component getLocalizedMessageComponent() {
        return message;
    }

    public static CraftingCalculationFailure withDetails(String key, Object... arguments) {
        return new CraftingCalculationFailure(Component.translatable(key, arguments));
    }

    public static Component getCraftingErrorText(Throwable error) {
        // Walks the cause chain and returns the first failure's component. If none is found, it
        // falls back to the generic no-plan translation.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof CraftingCalculationFailure failure) {
                return failure.getLocalizedMessageComponent();
            }
        }
        return Component.translatable(CRAFTING_NO_PLAN_KEY);
    }
}
