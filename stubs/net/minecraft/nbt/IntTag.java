// Stand-in for Minecraft's IntTag: only what this mod calls.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override
    public byte getId() {
        return TAG_INT;
    }
}
