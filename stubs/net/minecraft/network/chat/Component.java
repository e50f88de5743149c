// Stand-in for Minecraft's Component: only what this mod calls.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.List;

public interface Component {
    static MutableComponent translatable(String key) {
        return new MutableComponent(key, true, List.of());
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, true, Arrays.asList(args.clone()));
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, false, List.of());
    }

    String getString();

    MutableComponent copy();
}
