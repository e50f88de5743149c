// Stand-in for Minecraft's LevelEntityGetterAdapter: a shape, only built by this mod.
package net.minecraft.world.level.entity;

public class LevelEntityGetterAdapter<T> implements LevelEntityGetter<T> {
    public LevelEntityGetterAdapter(EntityLookup<T> visibleEntities, EntitySectionStorage<T> sectionStorage) {
    }
}
