// Stand-in for AE2's terminal link status: only what this mod calls.
package appeng.menu.me.common;

@FunctionalInterface
public interface ILinkStatus {
    boolean connected();
}
