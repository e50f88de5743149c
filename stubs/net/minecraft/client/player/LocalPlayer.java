// Stand-in for Minecraft's LocalPlayer: only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level, GameProfile gameProfile) {
        super(level, gameProfile);
    }
}
