// Stand-in for AE2's TickHandler: a server tick counter that the grid advances.
package appeng.hooks.ticking;

public final class TickHandler {
    private static final TickHandler INSTANCE = new TickHandler();

    private long currentTick;

    public static TickHandler instance() {
        return INSTANCE;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public void tick() {
        currentTick++;
    }
}
