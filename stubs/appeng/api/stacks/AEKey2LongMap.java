// Stand-in for AE2's per-variant amount map: only what this mod calls.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

final class AEKey2LongMap extends Object2LongOpenHashMap<AEKey> {
    // Returns the previous amount (0 when absent) and stores the wrapping sum.
    @Override
    public long addTo(AEKey key, long delta) {
        return super.addTo(key, delta);
    }
}
