// Stand-in for Minecraft's Level: only what this mod calls. The abstract methods are exactly the
// ones the mod's simulated level overrides.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.LevelTickAccess;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    private final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final Supplier<ProfilerFiller> profiler;

    /**
     * The last four arguments are dropped here, so this level has no side flag, debug flag, biome
     * zoom seed or neighbour-update limit. Minecraft's Level keeps all four.
     */
    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionTypeRegistration, Supplier<ProfilerFiller> profiler, boolean isClientSide,
            boolean isDebug, long biomeZoomSeed, int maxChainedNeighborUpdates) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeRegistration = dimensionTypeRegistration;
        this.profiler = profiler;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionTypeRegistration;
    }

    public ProfilerFiller getProfiler() {
        return profiler.get();
    }

    public abstract void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context);

    public abstract void levelEvent(@Nullable Player player, int eventId, BlockPos pos, int data);

    public abstract long nextSubTickCount();

    public abstract LevelTickAccess<Block> getBlockTicks();

    public abstract LevelTickAccess<Fluid> getFluidTicks();

    public abstract Holder<Biome> getUncachedNoiseBiome(int x, int y, int z);

    public abstract int getSeaLevel();

    public abstract FeatureFlagSet enabledFeatures();

    @Nullable
    public abstract MinecraftServer getServer();

    public abstract ChunkSource getChunkSource();

    public abstract List<? extends Player> players();

    public abstract float getShade(Direction direction, boolean shaded);

    public abstract void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    public abstract void playSeededSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource category, float volume, float pitch, long seed);

    public abstract void playSeededSound(@Nullable Player except, Entity source, Holder<SoundEvent> sound,
            SoundSource category, float volume, float pitch, long seed);

    public abstract String gatherChunkSourceStats();

    @Nullable
    public abstract Entity getEntity(int id);

    public abstract TickRateManager tickRateManager();

    @Nullable
    public abstract MapItemSavedData getMapData(MapId id);

    public abstract void setMapData(MapId id, MapItemSavedData data);

    public abstract MapId getFreeMapId();

    public abstract void destroyBlockProgress(int breakerId, BlockPos pos, int progress);

    public abstract Scoreboard getScoreboard();

    public abstract RecipeManager getRecipeManager();

    protected abstract LevelEntityGetter<Entity> getEntities();

    public abstract PotionBrewing potionBrewing();

    /**
     * This is abstract here, while Minecraft's Level implements it by writing into the loaded
     * chunk.
     */
    public abstract boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    public abstract void setDayTimeFraction(float timeOfDay);

    public abstract float getDayTimeFraction();

    public abstract float getDayTimePerTick();

    public abstract void setDayTimePerTick(float dayTimePerTick);
}
