// Stand-in for AE2's ICraftingRequester: only what this mod calls (a marker here).
package appeng.api.networking.crafting;

public interface ICraftingRequester {
}
