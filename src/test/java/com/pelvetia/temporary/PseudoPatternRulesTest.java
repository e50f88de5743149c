/*
 * Checks the rules that pseudo pattern wrapping and the crafting compatibility registry follow.
 * Wrapping is value-based: wrappers of equal patterns are equal and hash alike but never equal the
 * plain pattern, and wrap and unwrap return the same instance when nothing needs changing. A
 * temporary requester puts its own pattern and provider ahead of those that registered extensions
 * add. A plain requester gets only the extensions' entries. An extension stops contributing once
 * its registration is closed.
 */
package com.pelvetia.temporary;

import static com.pelvetia.TestWorld.LEVEL;
import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static com.pelvetia.crafting.PseudoPatternDetails.unwrap;
import static com.pelvetia.crafting.PseudoPatternDetails.wrap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.pelvetia.crafting.CraftingCompatibilityRegistry;
import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;

import java.util.List;

import org.junit.jupiter.api.Test;

class PseudoPatternRulesTest {

    @Test
    void wrapperEqualsWrapperOfEqualPatternAndNeverThePlainOne() {
        var key = AEItemKey.of(PatternDetailsHelper.encodeProcessingPattern(List.of(stack(item("rule_dust"), 1)),
                List.of(stack(item("rule_gem"), 1))));
        var plain = PatternDetailsHelper.decodePattern(key, LEVEL);
        var wrapped = wrap(plain);
        // A second, separate decode of the same key gives an equal but distinct pattern, so the
        // equality below is by value.
        var other = wrap(PatternDetailsHelper.decodePattern(key, LEVEL));
        assertEquals(wrapped, other);
        assertEquals(wrapped.hashCode(), other.hashCode());
        // Checked in both directions, so neither class's equals treats the other as equal.
        assertNotEquals(wrapped, plain);
        assertNotEquals(plain, wrapped);
        // Wrapping an already wrapped pattern returns the same instance rather than nesting it.
        assertSame(wrapped, wrap(wrapped));
        assertSame(plain, unwrap(wrapped));
        // unwrap on a plain pattern returns it unchanged.
        assertSame(plain, unwrap(plain));
    }

    @Test
    void temporaryRequesterHandsItsPatternAndProviderFirst() throws Exception {
        var dust = List.of(stack(item("rule_dust"), 1));
        var provider = new TemporaryPseudoCraftingProvider(dust, List.of(stack(item("rule_gem"), 1)));
        // A lambda requester that only returns an empty action source.
        ICraftingSimulationRequester plain = IActionSource::empty;
        var temporary = new TemporaryPseudoCraftingRequester(plain, provider);
        var extra = new TemporaryPseudoCraftingProvider(dust, List.of(stack(item("rule_shard"), 1)));
        // register returns a handle; try-with-resources closes it, which the final assertion shows
        // removes the extension.
        try (var ignored = CraftingCompatibilityRegistry.register(new CraftingCompatibilityRegistry.Extension() {
            @Override
            public List<IPatternDetails> additionalPatterns(ICraftingSimulationRequester requester) {
                return List.of(extra.pattern());
            }

            @Override
            public List<ICraftingProvider> additionalProviders(ICraftingSimulationRequester requester) {
                return List.of(extra);
            }
        })) {
            // The temporary requester's own pattern comes before the extension's.
            assertEquals(List.of(provider.pattern(), extra.pattern()), CraftingCompatibilityRegistry.additionalPatterns(temporary));
            assertEquals(List.of(provider, extra), CraftingCompatibilityRegistry.additionalProviders(temporary));
            // A plain requester receives only what the extension adds.
            assertEquals(List.of(extra), CraftingCompatibilityRegistry.additionalProviders(plain));
        }
        // Once the registration is closed, nothing is added.
        assertEquals(List.of(), CraftingCompatibilityRegistry.additionalPatterns(plain));
    }
}
