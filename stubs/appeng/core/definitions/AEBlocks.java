// Stand-in for AE2's block definitions: only what this mod calls (their block items).
package appeng.core.definitions;

import net.minecraft.world.item.Item;

public final class AEBlocks {
    public static final Item PATTERN_PROVIDER = AEItems.item("pattern_provider");
    public static final Item INTERFACE = AEItems.item("interface");
}
