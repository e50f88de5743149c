// Stand-in for Minecraft's ServerLevel: only what this mod calls. A plain level with no chunks,
// entities or sounds; blocks, recipes and map data are kept.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.LevelEntityGetterAdapter;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private static final ProfilerFiller PROFILER = new ProfilerFiller() {
    };

    @Nullable
    private final MinecraftServer server;
    private final RecipeManager recipeManager = new RecipeManager();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final FeatureFlagSet enabledFeatures = new FeatureFlagSet();
    private final PotionBrewing potionBrewing = new PotionBrewing();
    private final Scoreboard scoreboard = new Scoreboard();
    private final LevelEntityGetter<Entity> entities = new LevelEntityGetterAdapter<>(new EntityLookup<>(),
            new EntitySectionStorage<>(Entity.class, i -> Visibility.HIDDEN));
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private long subTickCount;
    private int nextMapId;
    private float dayTimeFraction;
    private float dayTimePerTick = 1.0F;

    // The server may be null (C3): callers then run server work inline.
    public ServerLevel(@Nullable MinecraftServer server, ResourceKey<Level> dimension) {
        // Gets a fresh RegistryAccess holding only plains and a default DimensionType; Minecraft's
        // ServerLevel takes these from its server.
        super(new Data(), dimension, new RegistryAccess(), Holder.direct(new DimensionType()), () -> PROFILER,
                false, false, 0L, 512);
        this.server = server;
    }

    /**
     * Empty, like the sound, block-update and break-progress hooks here: Minecraft sends these to
     * listeners and players, this stub drops them.
     */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {
    }

    @Override
    public void levelEvent(@Nullable Player player, int eventId, BlockPos pos, int data) {
    }

    @Override
    public long nextSubTickCount() {
        return subTickCount++;
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        // Every position reads as plains; Minecraft asks the chunk generator's biome source.
        return registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
    }

    @Override
    public int getSeaLevel() {
        // Fixed at 63; Minecraft reads it from the chunk generator.
        return 63;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        return server;
    }

    // The stand-in loads no chunks.
    @Override
    public ChunkSource getChunkSource() {
        return null;
    }

    @Override
    public List<ServerPlayer> players() {
        // Always empty; Minecraft lists the players in the level.
        return List.of();
    }

    @Override
    public float getShade(Direction direction, boolean shaded) {
        return 1.0F;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public void playSeededSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource category, float volume, float pitch, long seed) {
    }

    @Override
    public void playSeededSound(@Nullable Player except, Entity source, Holder<SoundEvent> sound,
            SoundSource category, float volume, float pitch, long seed) {
    }

    @Override
    public String gatherChunkSourceStats() {
        return "0 chunks";
    }

    @Nullable
    @Override
    public Entity getEntity(int id) {
        // Always null; Minecraft looks the id up among the level's entities.
        return null;
    }

    @Override
    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    @Nullable
    @Override
    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id);
    }

    @Override
    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id, data);
    }

    @Override
    public MapId getFreeMapId() {
        // Numbers from 0 per level; Minecraft draws them from the overworld's saved map index.
        return new MapId(nextMapId++);
    }

    @Override
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    @Override
    protected LevelEntityGetter<Entity> getEntities() {
        return entities;
    }

    @Override
    public PotionBrewing potionBrewing() {
        return potionBrewing;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Stores the state and returns true for any position and flags; Minecraft's height checks,
        // chunk lookup, neighbour updates and block-entity changes do not run.
        blocks.put(pos, state);
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Unset positions read as air; Minecraft gives void air outside the build height.
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    // Block entities live with their AE2 hosts, not in the level.
    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public void setDayTimeFraction(float timeOfDay) {
        this.dayTimeFraction = timeOfDay;
    }

    @Override
    public float getDayTimeFraction() {
        return dayTimeFraction;
    }

    @Override
    public float getDayTimePerTick() {
        return dayTimePerTick;
    }

    @Override
    public void setDayTimePerTick(float dayTimePerTick) {
        this.dayTimePerTick = dayTimePerTick;
    }

    // Time stands still in the stand-in: game and day time stay 0.
    private static final class Data implements WritableLevelData {
        private final GameRules gameRules = new GameRules();
        private BlockPos spawnPos = BlockPos.ZERO;
        private float spawnAngle;
        private boolean raining;

        @Override
        public BlockPos getSpawnPos() {
            return spawnPos;
        }

        @Override
        public float getSpawnAngle() {
            return spawnAngle;
        }

        @Override
        public long getGameTime() {
            return 0L;
        }

        @Override
        public long getDayTime() {
            return 0L;
        }

        @Override
        public boolean isThundering() {
            return false;
        }

        @Override
        public boolean isRaining() {
            return raining;
        }

        @Override
        public boolean isHardcore() {
            return false;
        }

        @Override
        public GameRules getGameRules() {
            return gameRules;
        }

        @Override
        public Difficulty getDifficulty() {
            return Difficulty.NORMAL;
        }

        @Override
        public boolean isDifficultyLocked() {
            return false;
        }

        @Override
        public void setRaining(boolean raining) {
            this.raining = raining;
        }

        @Override
        public void setSpawn(BlockPos spawnPos, float spawnAngle) {
            this.spawnPos = spawnPos;
            this.spawnAngle = spawnAngle;
        }
    }
}
