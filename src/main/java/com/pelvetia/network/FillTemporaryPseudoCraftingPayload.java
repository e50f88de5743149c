/*
 * Carries a client's recipe-transfer request to the server: a container id, an optional recipe id,
 * exactly nine grid templates, optional missing-input stacks and at least one output. The compact
 * constructor checks and copies the fields, and decode also builds the record through it, so
 * locally built and decoded payloads pass the same checks. decode reads fields in the order encode
 * writes them, bounds every count, then rejects leftover bytes. Both directions turn unexpected
 * runtime failures into codec exceptions, and shared limits and size checks come from
 * StartTemporaryPseudoCraftingPayload.
 */
package com.pelvetia.network;

import appeng.api.stacks.GenericStack;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record FillTemporaryPseudoCraftingPayload(
        int containerId,
        @Nullable ResourceLocation recipeId,
        NonNullList<ItemStack> ingredientTemplates,
        List<GenericStack> missingInputs,
        List<GenericStack> outputs)
        implements CustomPacketPayload {
    /**
     * Matches a 3x3 crafting grid; the constructor and decode both reject any other template
     * count.
     */
    public static final int CRAFTING_GRID_SIZE = 9;
    /**
     * Upper bound on the outputs list; decode also requires at least one output.
     */
    public static final int MAX_OUTPUTS = 27;

    public static final CustomPacketPayload.Type<FillTemporaryPseudoCraftingPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvetia", "fill_temporary_pseudo_crafting"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FillTemporaryPseudoCraftingPayload> STREAM_CODEC = StreamCodec.of(
            FillTemporaryPseudoCraftingPayload::encode,
            FillTemporaryPseudoCraftingPayload::decode);

    /**
     * Runs for every construction, including decode, so an IllegalArgumentException here becomes a
     * DecoderException in decode's catch.
     */
    public FillTemporaryPseudoCraftingPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("container id must not be negative");
        }
        if (ingredientTemplates.size() != CRAFTING_GRID_SIZE) {
            throw new IllegalArgumentException("ingredient template count must be " + CRAFTING_GRID_SIZE);
        }

        // Each template is copied, so later changes to the caller's stacks do not reach the
        // payload.
        ingredientTemplates = NonNullList.copyOf(ingredientTemplates.stream().map(ItemStack::copy).toList());
        missingInputs = StartTemporaryPseudoCraftingPayload.validateAndCopy(
                missingInputs, false, "missingInputs", StartTemporaryPseudoCraftingPayload.MAX_INPUTS);
        outputs = StartTemporaryPseudoCraftingPayload.validateAndCopy(
                outputs, true, "outputs", MAX_OUTPUTS);
        // The first output later becomes the int amount of a crafting job through Math.toIntExact,
        // so amounts above Integer.MAX_VALUE are refused here.
        if (outputs.getFirst().amount() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("primary output amount exceeds the crafting menu limit");
        }
    }

    private static FillTemporaryPseudoCraftingPayload decode(RegistryFriendlyByteBuf buffer) {
        try {
            // The size check runs before any field is read.
            StartTemporaryPseudoCraftingPayload.validatePayloadSize(buffer);
            int containerId = buffer.readVarInt();
            // A boolean presence flag comes before the optional id, mirroring encode.
            ResourceLocation recipeId = buffer.readBoolean() ? buffer.readResourceLocation() : null;
            // The count is on the wire even though it is always nine, and any other value is
            // rejected before stacks are read.
            int templateCount = buffer.readVarInt();
            if (templateCount != CRAFTING_GRID_SIZE) {
                throw new DecoderException("ingredient template count must be " + CRAFTING_GRID_SIZE);
            }

            var templates = NonNullList.withSize(CRAFTING_GRID_SIZE, ItemStack.EMPTY);
            // replaceAll fills the nine positions in order, with each call consuming one stack
            // from the buffer; the optional codec lets empty slots round-trip.
            templates.replaceAll(ignored -> ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
            var missingInputs = readStacks(
                    buffer, "missingInputs", 0, StartTemporaryPseudoCraftingPayload.MAX_INPUTS);
            // Missing inputs may be empty, but at least one output is required.
            var outputs = readStacks(buffer, "outputs", 1, MAX_OUTPUTS);
            var payload = new FillTemporaryPseudoCraftingPayload(
                    containerId, recipeId, templates, missingInputs, outputs);
            // Checked after construction, so a payload followed by extra bytes is refused.
            StartTemporaryPseudoCraftingPayload.rejectTrailingBytes(buffer);
            return payload;
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid temporary pseudo recipe transfer payload", exception);
        }
    }

    private static List<GenericStack> readStacks(
            RegistryFriendlyByteBuf buffer, String name, int minimumSize, int maximumSize) {
        int size = buffer.readVarInt();
        // The same message is used when the count is below the minimum.
        if (size < minimumSize || size > maximumSize) {
            throw new DecoderException(name + " count exceeds limit: " + size);
        }

        var stacks = new ArrayList<GenericStack>(size);
        for (int i = 0; i < size; i++) {
            var stack = GenericStack.readBuffer(buffer);
            // Each stack needs a key and a positive amount; the message names the failing index.
            if (stack == null || stack.what() == null || stack.amount() <= 0) {
                throw new DecoderException(name + " contains an invalid stack at index " + i);
            }
            stacks.add(stack);
        }
        return stacks;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, FillTemporaryPseudoCraftingPayload payload) {
        // The start position lets the byte limit measure only this payload, not what the buffer
        // held before.
        int start = buffer.writerIndex();
        try {
            buffer.writeVarInt(payload.containerId);
            buffer.writeBoolean(payload.recipeId != null);
            if (payload.recipeId != null) {
                buffer.writeResourceLocation(payload.recipeId);
            }

            // The size written here is always nine, because the constructor enforced it.
            buffer.writeVarInt(payload.ingredientTemplates.size());
            for (var template : payload.ingredientTemplates) {
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, template);
            }
            writeStacks(buffer, payload.missingInputs);
            writeStacks(buffer, payload.outputs);
            // The size is checked once everything has been written.
            if (buffer.writerIndex() - start > StartTemporaryPseudoCraftingPayload.MAX_PAYLOAD_BYTES) {
                throw new EncoderException("temporary pseudo recipe transfer payload exceeds byte limit");
            }
        } catch (RuntimeException exception) {
            // Existing EncoderExceptions pass through; any other runtime failure is wrapped with
            // context.
            throw exception instanceof EncoderException
                    ? exception
                    : new EncoderException("Invalid temporary pseudo recipe transfer payload", exception);
        }
    }

    /**
     * Writes a count prefix and then each stack, the layout that readStacks reads back.
     */
    private static void writeStacks(RegistryFriendlyByteBuf buffer, List<GenericStack> stacks) {
        buffer.writeVarInt(stacks.size());
        for (var stack : stacks) {
            GenericStack.writeBuffer(stack, buffer);
        }
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
