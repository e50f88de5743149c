/*
 * A detached Level that mirrors a server level's registries, dimension, rules, time and recipes
 * but has no blocks, entities or players, giving code that needs a Level a world that does not
 * touch the real one. Reads of world content return air, null, empty lists or fresh empty chunks.
 * Block writes, sounds, events and time changes are dropped. Map data and the scoreboard live only
 * in this object, and level data is copied once at construction, while biomes, recipes and
 * day-time values are read live from the source on each call.
 */
package com.pelvetia.crafting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.LevelEntityGetterAdapter;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

final class SimulatedCraftingLevel extends Level {
	/**
	 * Live source level; biomes, sea level, feature flags, server, tick rate, recipes, potion
	 * brewing, shade and day-time values are read through it on each call rather than copied.
	 */
	private final ServerLevel source;
	/**
	 * Map data set here stays in this object and never reaches the source's saved data.
	 */
	private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
	/**
	 * Counts up from 0 with each getFreeMapId call, independent of the source's map ids.
	 */
	private int nextMapId;
	/**
	 * A fresh, empty scoreboard used only by this level.
	 */
	private final Scoreboard scoreboard = new Scoreboard();
	/**
	 * Empty entity lookup whose sections all report HIDDEN visibility.
	 */
	private final LevelEntityGetter<Entity> entities = new LevelEntityGetterAdapter<>(new EntityLookup<>(),
			new EntitySectionStorage<>(Entity.class, i -> Visibility.HIDDEN));

	/**
	 * Creates a new plains-biome EmptyLevelChunk on every request, ignoring status and required,
	 * while hasChunk reports false and the loaded count stays 0.
	 */
	private final ChunkSource chunks = new ChunkSource() {
		// Light engine with neither block light nor sky light enabled.
		private final LevelLightEngine light = new LevelLightEngine(this, false, false);

		@Override
		public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) {
			// No chunk is cached, so two lookups of the same position return different objects.
			return new EmptyLevelChunk(SimulatedCraftingLevel.this, new ChunkPos(x, z), registryAccess()
							.registryOrThrow(Registries.BIOME)
							.getHolderOrThrow(Biomes.PLAINS));
		}

		@Override public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {}
		@Override public String gatherStats() {
			return "crafting simulation";
		}
		@Override public int getLoadedChunksCount() {
			return 0;
		}
		@Override public LevelLightEngine getLightEngine() {
			return light;
		}
		@Override public BlockGetter getLevel() {
			return SimulatedCraftingLevel.this;
		}
		@Override public boolean hasChunk(int x, int z) {
			return false;
		}
	};

	SimulatedCraftingLevel(ServerLevel source) {
		// The flags mark the level as client side and not debug, with biome zoom seed 0 and 0
		// chained neighbour updates, so code that checks isClientSide takes its client path here.
		super(snapshot(source.getLevelData()), source.dimension(), source.registryAccess(), source.dimensionTypeRegistration(), source::getProfiler,
				true, false, 0L, 0);
		this.source = source;
	}

	/**
	 * Game events and level events are dropped.
	 */
	@Override public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {}
	@Override public void levelEvent(Player player, int eventId, BlockPos pos, int data) {}
	@Override public long nextSubTickCount() {
		return 0L;
	}
	/**
	 * Scheduled block ticks go to a black-hole list, so nothing scheduled here ever runs.
	 */
	@Override public LevelTickAccess<Block> getBlockTicks() {
		return BlackholeTickAccess.emptyLevelList();
	}
	/**
	 * Fluid ticks are discarded the same way.
	 */
	@Override public LevelTickAccess<Fluid> getFluidTicks() {
		return BlackholeTickAccess.emptyLevelList();
	}
	@Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
		return source.getUncachedNoiseBiome(x, y, z);
	}
	@Override public int getSeaLevel() {
		return source.getSeaLevel();
	}
	@Override public FeatureFlagSet enabledFeatures() {
		return source.enabledFeatures();
	}
	@Override public MinecraftServer getServer() {
		return source.getServer();
	}
	@Override public ChunkSource getChunkSource() {
		return chunks;
	}
	/**
	 * No players, so any search for nearby players finds none.
	 */
	@Override public List<? extends Player> players() {
		return List.of();
	}
	@Override public float getShade(Direction direction, boolean shaded) {
		return source.getShade(direction, shaded);
	}
	/**
	 * Block update notifications and both sound overloads below are dropped.
	 */
	@Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
	@Override public void playSeededSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch, long seed) {}
	@Override public void playSeededSound(Player except, Entity source, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch, long seed) {}
	@Override public String gatherChunkSourceStats() {
		return "crafting simulation";
	}
	/**
	 * Returns null for every entity id.
	 */
	@Override public Entity getEntity(int id) {
		return null;
	}
	@Override public TickRateManager tickRateManager() {
		return source.tickRateManager();
	}
	@Override public MapItemSavedData getMapData(MapId id) {
		return maps.get(id);
	}
	@Override public void setMapData(MapId id, MapItemSavedData data) {
		maps.put(id, data);
	}
	/**
	 * Yields ids 0, 1, 2 and so on from nextMapId.
	 */
	@Override public MapId getFreeMapId() {
		return new MapId(nextMapId++);
	}
	@Override public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
	@Override public Scoreboard getScoreboard() {
		return scoreboard;
	}
	@Override public RecipeManager getRecipeManager() {
		return source.getRecipeManager();
	}
	@Override protected LevelEntityGetter<Entity> getEntities() {
		return entities;
	}
	@Override public PotionBrewing potionBrewing() {
		return source.potionBrewing();
	}
	/**
	 * Block writes are refused and report failure, so the world keeps reading as air.
	 */
	@Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
		return false;
	}
	/**
	 * Time-of-day changes are ignored, and the getters keep reading the source's live values.
	 */
	@Override public void setDayTimeFraction(float timeOfDay) {}
	@Override public float getDayTimeFraction() {
		return source.getDayTimeFraction();
	}
	@Override public float getDayTimePerTick() {
		return source.getDayTimePerTick();
	}
	@Override public void setDayTimePerTick(float dayTimePerTick) {}

	/**
	 * Every position reads as air and has no block entity.
	 */
	@Override public BlockState getBlockState(BlockPos pos) {
		return Blocks.AIR.defaultBlockState();
	}
	@Override public BlockEntity getBlockEntity(BlockPos pos) {
		return null;
	}

	/**
	 * Copies the source's level data once; the game rules are copied as well, so rule changes here
	 * and in the source do not affect each other.
	 */
	private static WritableLevelData snapshot(LevelData source) {
		return new Snapshot(source.getSpawnPos(), source.getSpawnAngle(), source.getGameTime(), source.getDayTime(),
				source.isThundering(), source.isRaining(), source.isHardcore(), source.getGameRules().copy(),
				source.getDifficulty(), source.isDifficultyLocked());
	}

	/**
	 * Fixed copy backing WritableLevelData; setRaining and setSpawn ignore their arguments, so
	 * weather and spawn stay as captured.
	 */
	private record Snapshot(BlockPos spawnPos, float spawnAngle, long gameTime, long dayTime, boolean thundering,
			boolean raining, boolean hardcore, GameRules gameRules, Difficulty difficulty,
			boolean difficultyLocked) implements WritableLevelData {
		@Override public BlockPos getSpawnPos() {
			return spawnPos;
		}
		@Override public float getSpawnAngle() {
			return spawnAngle;
		}
		@Override public long getGameTime() {
			return gameTime;
		}
		@Override public long getDayTime() {
			return dayTime;
		}
		@Override public boolean isThundering() {
			return thundering;
		}
		@Override public boolean isRaining() {
			return raining;
		}
		@Override public void setRaining(boolean raining) {}
		@Override public boolean isHardcore() {
			return hardcore;
		}
		@Override public GameRules getGameRules() {
			return gameRules;
		}
		@Override public Difficulty getDifficulty() {
			return difficulty;
		}
		@Override public boolean isDifficultyLocked() {
			return difficultyLocked;
		}
		@Override public void setSpawn(BlockPos spawnPos, float spawnAngle) {}
	}
}
