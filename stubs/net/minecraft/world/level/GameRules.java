// Stand-in for Minecraft's GameRules: only what this mod calls (no rules are kept).
package net.minecraft.world.level;

public class GameRules {
    public GameRules copy() {
        return new GameRules();
    }
}
