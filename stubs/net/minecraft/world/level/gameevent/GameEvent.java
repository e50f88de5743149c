// Stand-in for Minecraft's GameEvent: a shape, only passed through by this mod.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public record Context() {
    }
}
