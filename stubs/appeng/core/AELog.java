// Stand-in for AE2's AELog: only what this mod calls.
package appeng.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AELog {
    private static final Logger LOGGER = LoggerFactory.getLogger("ae2");

    // Formats like String.format, as the mod's messages use %s.
    public static void info(String format, Object... params) {
        LOGGER.info(String.format(format, params));
    }

    public static void crafting(String format, Object... params) {
        LOGGER.debug(String.format(format, params));
    }
}
