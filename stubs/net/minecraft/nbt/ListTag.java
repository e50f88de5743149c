// Stand-in for Minecraft's ListTag: only what this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    // The id of the elements; 0 while empty.
    byte getElementType() {
        return tags.isEmpty() ? 0 : tags.getFirst().getId();
    }

    // The live element, or a new detached tag when it is not a compound.
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public void add(int index, Tag tag) {
        if (!tags.isEmpty() && tag.getId() != getElementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        }
        tags.add(index, tag);
    }

    @Override
    public int size() {
        return tags.size();
    }
}
