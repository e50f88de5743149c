// Stand-in for AE2's pattern provider part: holds the provider logic and saves it.
package appeng.parts.crafting;

import appeng.api.parts.IPartHost;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.me.Grid;
import appeng.parts.AEBasePart;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class PatternProviderPart extends AEBasePart implements PatternProviderLogicHost {
    protected final PatternProviderLogic logic;

    public PatternProviderPart(Grid grid, @Nullable IPartHost host) {
        super(host);
        this.logic = new PatternProviderLogic(grid, this);
    }

    @Override
    public PatternProviderLogic getLogic() {
        return logic;
    }

    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        logic.writeToNBT(data, registries);
    }

    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        logic.readFromNBT(data, registries);
    }

    public void addAdditionalDrops(List<ItemStack> drops, boolean wrenched) {
        // Drops only the patterns; AE2's provider also drops the items still waiting to be sent or
        // returned.
        drops.addAll(logic.getPatternInventory());
    }

    public void clearContent() {
        logic.clearContent();
    }
}
