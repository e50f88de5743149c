// Stand-in for Minecraft's NonNullList: only what this mod calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;

    protected NonNullList(List<E> list) {
        this.list = list;
    }

    // Fixed size: set works, add and remove do not.
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        @SuppressWarnings("unchecked")
        E[] elements = (E[]) new Object[size];
        Arrays.fill(elements, defaultValue);
        return new NonNullList<>(Arrays.asList(elements));
    }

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
    public void add(int index, E element) {
        list.add(index, Objects.requireNonNull(element));
    }

    @Override
    public E remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}
