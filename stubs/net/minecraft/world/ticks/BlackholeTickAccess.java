// Stand-in for Minecraft's BlackholeTickAccess: only what this mod calls.
package net.minecraft.world.ticks;

public final class BlackholeTickAccess {
    // Drops every scheduled tick.
    private static final LevelTickAccess<Object> EMPTY_LEVEL_LIST = new LevelTickAccess<>() {
    };

    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> emptyLevelList() {
        return (LevelTickAccess<T>) EMPTY_LEVEL_LIST;
    }
}
