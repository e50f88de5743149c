/*
 * Carries a crafting terminal container id plus lists of input and output stacks as a custom
 * payload, with a stream codec built from encode and decode. Every instance passes the compact
 * constructor, so decoded and locally built payloads obey the same rules: a non-negative id,
 * non-empty lists of at most 81 inputs and 27 outputs, each stack with a key and a positive
 * amount, and a first output amount that fits in an int. Decoding bounds the buffer at 1 MiB,
 * reads the id and both lists, then refuses leftover bytes. Encoding measures what it wrote
 * against the same limit.
 */
package com.pelvetia.network;

import appeng.api.stacks.GenericStack;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record StartTemporaryPseudoCraftingPayload(int containerId, List<GenericStack> inputs, List<GenericStack> outputs)
        implements CustomPacketPayload {
    public static final int MAX_INPUTS = 81;
    public static final int MAX_OUTPUTS = 27;
    /**
     * 1024 * 1024 = 1,048,576 bytes, checked against readable bytes before decoding and against
     * written bytes after encoding.
     */
    public static final int MAX_PAYLOAD_BYTES = 1024 * 1024;
    public static final Type<StartTemporaryPseudoCraftingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("pelvetia", "start_temporary_pseudo_crafting"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StartTemporaryPseudoCraftingPayload> STREAM_CODEC =
            StreamCodec.of(StartTemporaryPseudoCraftingPayload::encode, StartTemporaryPseudoCraftingPayload::decode);

    public StartTemporaryPseudoCraftingPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("container id must not be negative");
        }
        // Both lists must be non-empty and are replaced by unmodifiable copies, so later changes
        // to the caller's lists do not reach the record.
        inputs = validateAndCopy(inputs, true, "inputs", MAX_INPUTS);
        outputs = validateAndCopy(outputs, true, "outputs", MAX_OUTPUTS);
        // getFirst is safe here because validateAndCopy has already rejected an empty output list.
        // An amount of 3,000,000,000 exceeds 2,147,483,647 and is refused, while the other outputs
        // have no such cap.
        if (outputs.getFirst().amount() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("primary output amount exceeds the crafting menu limit");
        }
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static StartTemporaryPseudoCraftingPayload decode(RegistryFriendlyByteBuf buffer) {
        try {
            // Checked before anything is read, against all bytes still readable, so an oversized
            // packet fails without parsing any stacks.
            validatePayloadSize(buffer);
            // Arguments are read in encode's order: id, inputs, outputs. The constructor then
            // re-runs the list and amount checks.
            StartTemporaryPseudoCraftingPayload payload = new StartTemporaryPseudoCraftingPayload(
                    buffer.readVarInt(), readStacks(buffer, "inputs", MAX_INPUTS),
                    readStacks(buffer, "outputs", MAX_OUTPUTS));
            // Runs only after construction succeeds, and any unread byte causes the whole payload
            // to be refused.
            rejectTrailingBytes(buffer);
            return payload;
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid temporary pseudo crafting payload", exception);
        }
    }

    private static void encode(RegistryFriendlyByteBuf buffer, StartTemporaryPseudoCraftingPayload payload) {
        // Remembers where this payload starts, so the limit counts only its own bytes and not data
        // already in the buffer.
        int start = buffer.writerIndex();
        try {
            buffer.writeVarInt(payload.containerId);
            writeStacks(buffer, payload.inputs);
            writeStacks(buffer, payload.outputs);
            if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
                throw new EncoderException("temporary pseudo crafting payload exceeds byte limit");
            }
        } catch (RuntimeException exception) {
            if (exception instanceof EncoderException encoderException) {
                throw encoderException;
            }
            throw new EncoderException("Invalid temporary pseudo crafting payload", exception);
        }
    }

    private static List<GenericStack> readStacks(RegistryFriendlyByteBuf buffer, String name, int maximumSize) {
        // A varint from malformed bytes can be negative, hence the lower bound; the upper bound
        // also caps the ArrayList preallocation.
        int size = buffer.readVarInt();
        if (size < 0 || size > maximumSize) {
            throw new DecoderException(name + " count exceeds limit: " + size);
        }
        List<GenericStack> stacks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            GenericStack stack = GenericStack.readBuffer(buffer);
            // A null from readBuffer is rejected here with a decoder-specific message, before
            // validateStack sees it.
            if (stack == null) {
                throw new DecoderException(name + " contains an invalid key at index " + i);
            }
            validateStack(stack, name, i);
            stacks.add(stack);
        }
        return stacks;
    }

    private static void writeStacks(RegistryFriendlyByteBuf buffer, List<GenericStack> stacks) {
        buffer.writeVarInt(stacks.size());
        for (GenericStack stack : stacks) {
            GenericStack.writeBuffer(stack, buffer);
        }
    }

    /**
     * Shared with the constructor. A null list throws NullPointerException carrying the list name,
     * and the count limit is checked before emptiness and before each element.
     */
    static List<GenericStack> validateAndCopy(
            List<GenericStack> stacks, boolean requireNonEmpty, String name, int maximumSize) {
        Objects.requireNonNull(stacks, name);
        if (stacks.size() > maximumSize) {
            throw new IllegalArgumentException(name + " count exceeds limit: " + stacks.size());
        }
        if (requireNonEmpty && stacks.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        for (int i = 0; i < stacks.size(); i++) {
            validateStack(stacks.get(i), name, i);
        }
        return List.copyOf(stacks);
    }

    static void validatePayloadSize(RegistryFriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new DecoderException("temporary pseudo crafting payload exceeds byte limit");
        }
    }

    static void rejectTrailingBytes(RegistryFriendlyByteBuf buffer) {
        if (buffer.isReadable()) {
            throw new DecoderException("temporary pseudo crafting payload contains trailing bytes");
        }
    }

    private static void validateStack(GenericStack stack, String name, int index) {
        // Null stacks and keyless stacks get the same message. Amounts of zero or below are
        // refused, so an amount of 1 passes and 0 fails.
        if (stack == null || stack.what() == null) {
            throw new IllegalArgumentException(name + " contains an invalid key at index " + index);
        }
        if (stack.amount() <= 0) {
            throw new IllegalArgumentException(name + " contains a non-positive amount at index " + index);
        }
    }
}
