// Stand-in for AE2's part definitions: only what this mod calls (their part items).
package appeng.core.definitions;

import net.minecraft.world.item.Item;

public final class AEParts {
    public static final Item PATTERN_PROVIDER = AEItems.item("cable_pattern_provider");
    public static final Item INTERFACE = AEItems.item("cable_interface");
    public static final Item EXPORT_BUS = AEItems.item("export_bus");
    public static final Item LEVEL_EMITTER = AEItems.item("level_emitter");
}
