/*
 * Checks that three network payloads survive a round trip through their stream codecs. It also
 * checks that the start and fill decoders reject malformed bytes with a recognisable reason. Round
 * trips encode into a fresh buffer and decode from the same buffer. For the rejections, the test
 * hand-writes the wire layout. The start payload is a varint container id followed by an input
 * list and an output list, each being a varint count and then GenericStack entries. Each bad case
 * changes a single thing in an otherwise valid layout, so the expected message pins down which
 * check fired.
 */
package com.pelvetia.network;

import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    private static final AEItemKey LOG = item("codec_log");
    private static final AEItemKey PLANKS = item("codec_planks");

    /**
     * Relies on the payload records' equals, so every encoded field must come back unchanged for
     * the assertion to pass.
     */
    private static <T> T roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T payload) {
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        return codec.decode(buffer);
    }

    // The decoder throws a DecoderException for the given reason (its message or its cause's).
    private static void refused(StreamCodec<RegistryFriendlyByteBuf, ?> codec, String why,
            Consumer<RegistryFriendlyByteBuf> bytes) {
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        bytes.accept(buffer);
        var refusal = assertThrows(DecoderException.class, () -> codec.decode(buffer));
        // A missing cause adds the text "null", which does not disturb the substring check.
        assertTrue((refusal.getMessage() + refusal.getCause()).contains(why), refusal::toString);
    }

    /**
     * Mirrors the list encoding: a varint count, then each stack via GenericStack.writeBuffer.
     */
    private static void stacks(RegistryFriendlyByteBuf buffer, List<GenericStack> stacks) {
        buffer.writeVarInt(stacks.size());
        stacks.forEach(stack -> GenericStack.writeBuffer(stack, buffer));
    }

    private static void start(RegistryFriendlyByteBuf buffer, int containerId, List<GenericStack> inputs,
            List<GenericStack> outputs) {
        buffer.writeVarInt(containerId);
        stacks(buffer, inputs);
        stacks(buffer, outputs);
    }

    @Test
    void requesterForceStateRoundTrips() {
        // 1L << 40 exceeds the int range, so the requester id field must be carried as a long.
        var payload = new RequesterForceStatePayload(4, 1L << 40, 2, false, true);
        assertEquals(payload, roundTrip(RequesterForceStatePayload.STREAM_CODEC, payload));
    }

    @Test
    void startRoundTripsAndItsDecoderRefusesBadData() {
        var inputs = List.of(stack(LOG, 3), stack(PLANKS, 1));
        var outputs = List.of(stack(PLANKS, 4));
        var payload = new StartTemporaryPseudoCraftingPayload(2, inputs, outputs);
        assertEquals(payload, roundTrip(StartTemporaryPseudoCraftingPayload.STREAM_CODEC, payload));

        var codec = StartTemporaryPseudoCraftingPayload.STREAM_CODEC;
        // Pads a valid payload with MAX_PAYLOAD_BYTES extra one-byte booleans, so the buffer is
        // longer than the limit; the size refusal is expected rather than the trailing-bytes one.
        refused(codec, "byte limit", b -> {
            start(b, 2, inputs, outputs);
            for (int i = 0; i < StartTemporaryPseudoCraftingPayload.MAX_PAYLOAD_BYTES; i++) {
                b.writeBoolean(false);
            }
        });
        // One entry over MAX_INPUTS.
        var tooMany = Collections.nCopies(StartTemporaryPseudoCraftingPayload.MAX_INPUTS + 1, stack(LOG, 1));
        refused(codec, "inputs count", b -> start(b, 2, tooMany, outputs));
        refused(codec, "invalid key", b -> {
            // Container id 2, an input count of 1, then a hand-written entry whose id names no
            // registered key.
            b.writeVarInt(2).writeVarInt(1);
            b.writeResourceLocation(ResourceLocation.fromNamespaceAndPath("test", "unknown")).writeVarLong(1);
        });
        // A zero amount counts as non-positive and is refused.
        refused(codec, "non-positive amount", b -> start(b, 2, List.of(stack(LOG, 0)), outputs));
        refused(codec, "container id", b -> start(b, -1, inputs, outputs));
        refused(codec, "must not be empty", b -> start(b, 2, inputs, List.of()));
        // Integer.MAX_VALUE + 1L is 2147483648, one past the int range, and it is refused when it
        // is the first output.
        refused(codec, "primary output", b -> start(b, 2, inputs, List.of(stack(PLANKS, Integer.MAX_VALUE + 1L))));
        // A single extra byte after a complete, valid payload.
        refused(codec, "trailing bytes", b -> {
            start(b, 2, inputs, outputs);
            b.writeBoolean(true);
        });
    }

    @Test
    void fillRoundTripsAndItsDecoderRefusesBadData() {
        int size = FillTemporaryPseudoCraftingPayload.CRAFTING_GRID_SIZE;
        var templates = NonNullList.withSize(size, ItemStack.EMPTY);
        // Only slot 4 holds a template (two logs); the other slots stay empty.
        templates.set(4, new ItemStack(LOG.getItem(), 2));
        // Arrays.asList accepts null, so the loop covers both a present and an absent recipe id.
        for (var recipeId : Arrays.asList(ResourceLocation.fromNamespaceAndPath("test", "planks"), null)) {
            var payload = new FillTemporaryPseudoCraftingPayload(
                    1, recipeId, templates, List.of(stack(LOG, 1)), List.of(stack(PLANKS, 4)));
            var decoded = roundTrip(FillTemporaryPseudoCraftingPayload.STREAM_CODEC, payload);
            assertEquals(Arrays.asList(1, recipeId, payload.missingInputs(), payload.outputs()), Arrays.asList(
                    decoded.containerId(), decoded.recipeId(), decoded.missingInputs(), decoded.outputs()));
            // ItemStack does not override equals, so the template lists are compared by their text
            // form.
            assertEquals(templates.toString(), decoded.ingredientTemplates().toString());
        }

        var codec = FillTemporaryPseudoCraftingPayload.STREAM_CODEC;
        // Container id 1, a false boolean, and a template count one short of CRAFTING_GRID_SIZE.
        refused(codec, "template count", b -> b.writeVarInt(1).writeBoolean(false).writeVarInt(size - 1));
        // A valid prefix with a full grid of templates, which the two cases below extend.
        Consumer<RegistryFriendlyByteBuf> grid = b -> {
            b.writeVarInt(1).writeBoolean(false).writeVarInt(size);
            templates.forEach(template -> ItemStack.OPTIONAL_STREAM_CODEC.encode(b, template));
        };
        // A zero-amount stack in the first list after the grid.
        refused(codec, "invalid stack", grid.andThen(b -> stacks(b, List.of(stack(LOG, 0)))));
        // Two empty lists: the first is accepted, but an empty second list fails the outputs count
        // check.
        refused(codec, "outputs count", grid.andThen(b -> {
            stacks(b, List.of());
            stacks(b, List.of());
        }));
    }
}
