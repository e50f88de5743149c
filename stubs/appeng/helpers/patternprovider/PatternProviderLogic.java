// Stand-in for AE2's pattern provider logic: offers its patterns to the grid and feeds a plain machine.
package appeng.helpers.patternprovider;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.Grid;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class PatternProviderLogic implements ICraftingProvider {
    private final PatternProviderLogicHost host;
    private final IGridNode mainNode;
    // Encoded pattern items, and the patterns decoded from them.
    private final List<ItemStack> patternInventory = new ArrayList<>();
    private final List<IPatternDetails> patterns = new ArrayList<>();
    // The plain machine behind the provider: outputs of the pushed pattern, handed to the network next tick.
    private final ListCraftingInventory sendList = new ListCraftingInventory(what -> {
    });
    private final IActionSource actionSource = IActionSource.empty();

    // Joins the grid with a node whose owner is the host.
    public PatternProviderLogic(Grid grid, PatternProviderLogicHost host) {
        this.host = host;
        this.mainNode = grid.addNode(host, this, this::tick);
    }

    public void addPattern(ItemStack encodedPattern) {
        patternInventory.add(encodedPattern);
        updatePatterns();
    }

    public void updatePatterns() {
        patterns.clear();
        for (var stack : patternInventory) {
            var details = PatternDetailsHelper.decodePattern(AEItemKey.of(stack), mainNode.getLevel());
            if (details != null) {
                patterns.add(details);
            }
        }
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return patterns;
    }

    // The machine takes the inputs and will give back the pattern's outputs.
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        if (isBusy() || !patterns.contains(patternDetails)) {
            return false;
        }
        for (var output : patternDetails.getOutputs()) {
            sendList.insert(output.what(), output.amount(), Actionable.MODULATE);
        }
        return true;
    }

    // Busy until the machine's last outputs are back in the network.
    @Override
    public boolean isBusy() {
        return !sendList.list.isEmpty();
    }

    private void tick() {
        var outputs = new KeyCounter();
        outputs.addAll(sendList.list);
        sendList.clear();
        var network = mainNode.getGrid().getStorageService().getInventory();
        for (var output : outputs) {
            network.insert(output.getKey(), output.getLongValue(), Actionable.MODULATE, actionSource);
        }
    }

    public List<ItemStack> getPatternInventory() {
        return patternInventory;
    }

    public void clearContent() {
        patternInventory.clear();
        updatePatterns();
    }

    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        var saved = new ListTag();
        for (var stack : patternInventory) {
            saved.add(AEItemKey.of(stack).toTag(registries));
        }
        data.put("patterns", saved);
        data.put("sendList", sendList.writeToNBT(registries));
    }

    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        patternInventory.clear();
        var saved = data.getList("patterns", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            patternInventory.add(AEItemKey.fromTag(registries, saved.getCompound(i)).toStack());
        }
        sendList.readFromNBT(data.getList("sendList", Tag.TAG_COMPOUND), registries);
        updatePatterns();
    }
}
