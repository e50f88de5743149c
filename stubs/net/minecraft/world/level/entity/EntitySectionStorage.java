// Stand-in for Minecraft's EntitySectionStorage: a shape, only built by this mod.
package net.minecraft.world.level.entity;

import java.util.function.LongFunction;

public class EntitySectionStorage<T> {
    public EntitySectionStorage(Class<T> entityClass, LongFunction<Visibility> initialVisibility) {
    }
}
