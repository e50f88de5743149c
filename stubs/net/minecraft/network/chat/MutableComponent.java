// Stand-in for Minecraft's MutableComponent: only what this mod calls.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;

// Compares by value: text, translatable or literal, arguments and formatting.
public final class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final List<Object> args;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text, boolean translatable, List<Object> args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style.add(format);
        return this;
    }

    // There is no language table: a translatable reads as its key, then its arguments.
    @Override
    public String getString() {
        if (args.isEmpty()) {
            return text;
        }
        return text + args.stream()
                .map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    public MutableComponent copy() {
        var copy = new MutableComponent(text, translatable, args);
        copy.style.addAll(style);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && text.equals(component.text)
                && translatable == component.translatable && args.equals(component.args) && style.equals(component.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translatable, args, style);
    }

    @Override
    public String toString() {
        // Minecraft's toString gives a debug form naming contents, siblings and style; this stub
        // gives getString.
        return getString();
    }
}
