// Stand-in for AE2's ITerminalHost: a terminal that reaches the grid through its node.
package appeng.api.storage;

import appeng.api.networking.security.IActionHost;

@FunctionalInterface
public interface ITerminalHost extends IActionHost {
}
