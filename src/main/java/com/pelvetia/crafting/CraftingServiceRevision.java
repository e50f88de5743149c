/*
 * Returns a provider revision: the introspection service's own counter when one is available,
 * otherwise a fingerprint of every output and pattern pair.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;

public final class CraftingServiceRevision {
    private CraftingServiceRevision() {}

    public static long current(ICraftingService service) {
        if (service instanceof CraftingServiceIntrospection introspection) {
            return introspection.pelvetia$getProviderRevision();
        }

        // Sum, rotated xor and count are each unaffected by iteration order, so the same pairs
        // give the same result in any order. The number of pairs enters as a third input.
        long sum = 0;
        long xor = 0;
        long count = 0;
        for (AEKey output : service.getCraftables(ignored -> true)) {
            for (IPatternDetails pattern : service.getCraftingFor(output)) {
                long entry = mix(31L * output.hashCode() + pattern.getDefinition().hashCode());
                sum += entry;
                xor ^= Long.rotateLeft(entry, (int) (entry & 63));
                count++;
            }
        }
        return mix(sum) ^ Long.rotateLeft(xor, 21) ^ mix(count);
    }

    /**
     * Alternates xor-shifts by 33 with multiplications so that each input bit affects many output
     * bits.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }
}
