// Stand-in for Minecraft's LongTag: only what this mod calls.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    @Override
    public byte getId() {
        return TAG_LONG;
    }
}
