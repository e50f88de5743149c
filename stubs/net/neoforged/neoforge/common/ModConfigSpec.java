// Stand-in for NeoForge's ModConfigSpec: only what this mod calls. Values keep their path,
// default and bounds (comments are dropped); get() gives the default until set() (no config file is read).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

import org.jetbrains.annotations.Nullable;

public final class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    // In definition order.
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        /**
         * The comment is dropped here, while NeoForge attaches it to the next defined value and
         * writes it to the config file.
         */
        public Builder comment(String comment) {
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, min, max));
        }

        public LongValue defineInRange(String key, long defaultValue, long min, long max) {
            return add(new LongValue(path(key), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private List<String> path(String key) {
            var full = new ArrayList<>(path);
            full.add(key);
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        @Nullable
        private final T min;
        @Nullable
        private final T max;
        @Nullable
        private T value;

        ConfigValue(List<String> path, T defaultValue, @Nullable T min, @Nullable T max) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        @Override
        public T get() {
            // Gives the default until set() is called, while NeoForge's get() throws before the
            // config is loaded and then reads the file's value.
            return value == null ? defaultValue : value;
        }

        public void set(T value) {
            // Kept only in memory with no range check or save, while NeoForge writes the value
            // into the loaded config.
            this.value = value;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        // Null for values without a range.
        @Nullable
        public T getMin() {
            return min;
        }

        @Nullable
        public T getMax() {
            return max;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, min, max);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, defaultValue, min, max);
        }
    }
}
