// Stand-in for AE2's pattern provider block entity: holds the provider logic and saves it.
package appeng.blockentity.crafting;

import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.me.Grid;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PatternProviderBlockEntity extends BlockEntity implements PatternProviderLogicHost {
    protected final PatternProviderLogic logic;

    // Places the provider at pos in the grid's level and joins it to the grid.
    public PatternProviderBlockEntity(Grid grid, BlockPos pos) {
        super(pos, new Block().defaultBlockState());
        this.logic = new PatternProviderLogic(grid, this);
    }

    @Override
    public PatternProviderLogic getLogic() {
        return logic;
    }

    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        logic.writeToNBT(data, registries);
    }

    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        logic.readFromNBT(data, registries);
    }

    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        drops.addAll(logic.getPatternInventory());
    }

    public void clearContent() {
        logic.clearContent();
    }
}
