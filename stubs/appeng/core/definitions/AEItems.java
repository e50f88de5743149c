// Stand-in for AE2's item definitions: only what this mod calls, registered under "ae2:".
package appeng.core.definitions;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AEItems {
    public static final Item CRAFTING_CARD = item("crafting_card");
    public static final Item REDSTONE_CARD = item("redstone_card");
    public static final Item FUZZY_CARD = item("fuzzy_card");
    // Encoded patterns keep their definition in the stack's data.
    public static final Item PROCESSING_PATTERN = item("processing_pattern");

    static Item item(String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("ae2", path),
                new Item(new Item.Properties()));
    }
}
