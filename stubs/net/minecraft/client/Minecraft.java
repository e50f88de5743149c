// Stand-in for Minecraft's client: only what this mod calls.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    // Null until a world is joined; tests set it.
    @Nullable
    public LocalPlayer player;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
