// Stand-in for AE2's ICraftingCPU: only what this mod calls (a marker here).
package appeng.api.networking.crafting;

public interface ICraftingCPU {
}
