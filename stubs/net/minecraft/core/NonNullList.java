// Stand-in for Minecraft's NonNullList: only what this mod calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// Fixed size: set works, add and remove do not.
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;

    protected NonNullList(List<E> list) {
        this.list = list;
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        return copyOf(Collections.nCopies(size, defaultValue));
    }

    /**
     * Unlike Minecraft, whose copyOf list grows through add, this stub's copy throws on add.
     */
    public static <E> NonNullList<E> copyOf(Collection<? extends E> elements) {
        elements.forEach(Objects::requireNonNull);
        return new NonNullList<>(new ArrayList<>(elements));
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public E set(int index, E element) {
        return list.set(index, Objects.requireNonNull(element));
    }

    @Override
    public int size() {
        return list.size();
    }
}
