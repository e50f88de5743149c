// Stand-in for Minecraft's FriendlyByteBuf: only what this mod calls, over a real netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int writerIndex() {
        return source.writerIndex();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public int readVarInt() {
        return (int) readVar(5);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        return writeVar(value & 0xFFFFFFFFL);
    }

    public long readVarLong() {
        return readVar(10);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        return writeVar(value);
    }

    /**
     * No cap beyond the readable bytes here; Minecraft limits strings to 32767 characters and
     * throws on longer ones.
     */
    private String readUtf() {
        int length = readVarInt();
        if (length < 0 || length > source.readableBytes()) {
            throw new DecoderException("Invalid string length: " + length);
        }
        String value = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        return value;
    }

    private FriendlyByteBuf writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    /**
     * Three ints, 12 bytes, while Minecraft packs the position into one long of 8 bytes, so the
     * two wire formats differ.
     */
    public BlockPos readBlockPos() {
        return new BlockPos(source.readInt(), source.readInt(), source.readInt());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeInt(pos.x()).writeInt(pos.y()).writeInt(pos.z());
        return this;
    }

    // 7 bits per byte, low group first; the high bit says more bytes follow.
    private long readVar(int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // Also thrown for longs, where Minecraft says VarLong too big.
        throw new DecoderException("VarInt too big");
    }

    private FriendlyByteBuf writeVar(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }
}
