/*
 * Keeps a process-wide, copy-on-write list of extensions that add crafting patterns and providers
 * for a requester and mark patterns as pseudo. A revision counter rises on each registration and
 * each effective removal, so callers can tell when the extension set has changed. Pattern and
 * provider queries return the temporary requester's own entry first, then each extension's
 * contributions in registration order. Pseudo checks consult PseudoPatternDetails before any
 * extension.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingSimulationRequester;

import com.pelvetia.temporary.TemporaryPseudoCraftingRequester;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Extension point for additional crafting patterns and providers and for marking pseudo patterns.
 */
public final class CraftingCompatibilityRegistry {
    private static final CopyOnWriteArrayList<Extension> EXTENSIONS = new CopyOnWriteArrayList<>();
    private static final AtomicLong REVISION = new AtomicLong();

    private CraftingCompatibilityRegistry() {
    }

    /**
     * A null extension is rejected. The returned handle removes the extension and raises the
     * revision only if the extension was still listed, so closing it twice changes nothing the
     * second time.
     */
    public static AutoCloseable register(Extension extension) {
        EXTENSIONS.add(Objects.requireNonNull(extension, "extension"));
        REVISION.incrementAndGet();
        return () -> {
            if (EXTENSIONS.remove(extension)) {
                REVISION.incrementAndGet();
            }
        };
    }

    public static boolean hasExtensions() {
        return !EXTENSIONS.isEmpty();
    }

    public static long revision() {
        return REVISION.get();
    }

    public static List<IPatternDetails> additionalPatterns(ICraftingSimulationRequester requester) {
        // A TemporaryPseudoCraftingRequester contributes its provider's pattern. Without
        // extensions, that list, possibly empty, is returned as it is.
        List<IPatternDetails> temporary = requester instanceof TemporaryPseudoCraftingRequester temporaryRequester
                ? List.of(temporaryRequester.provider().pattern()) : List.of();
        if (EXTENSIONS.isEmpty()) {
            return temporary;
        }
        return Stream.concat(temporary.stream(), EXTENSIONS.stream().flatMap(extension -> extension.additionalPatterns(requester).stream())).toList();
    }

    public static List<ICraftingProvider> additionalProviders(ICraftingSimulationRequester requester) {
        List<ICraftingProvider> temporary = requester instanceof TemporaryPseudoCraftingRequester temporaryRequester
                ? List.of(temporaryRequester.provider()) : List.of();
        if (EXTENSIONS.isEmpty()) {
            return temporary;
        }
        return Stream.concat(temporary.stream(), EXTENSIONS.stream().flatMap(extension -> extension.additionalProviders(requester).stream())).toList();
    }

    public static boolean isPseudo(IPatternDetails pattern) {
        if (PseudoPatternDetails.isPseudo(pattern)) {
            return true;
        }
        if (EXTENSIONS.isEmpty()) {
            return false;
        }
        // True as soon as any extension flags the pattern.
        return EXTENSIONS.stream().anyMatch(extension -> extension.isPseudo(pattern));
    }

    public static boolean isFinalOutputPseudo(IPatternDetails pattern) {
        if (PseudoPatternDetails.isPseudo(pattern)) {
            return true;
        }
        if (EXTENSIONS.isEmpty()) {
            return false;
        }
        return EXTENSIONS.stream().anyMatch(extension -> extension.isFinalOutputPseudo(pattern));
    }

    public interface Extension {
        /**
         * The defaults contribute nothing, so an extension overrides only the queries it needs.
         */
        default List<IPatternDetails> additionalPatterns(ICraftingSimulationRequester requester) {
            return List.of();
        }

        default List<ICraftingProvider> additionalProviders(ICraftingSimulationRequester requester) {
            return List.of();
        }

        default boolean isPseudo(IPatternDetails pattern) {
            return false;
        }

        /**
         * By default a pattern is a final-output pseudo exactly when this extension calls it
         * pseudo.
         */
        default boolean isFinalOutputPseudo(IPatternDetails pattern) {
            return isPseudo(pattern);
        }
    }
}
