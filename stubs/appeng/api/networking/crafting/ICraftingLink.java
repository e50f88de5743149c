// Stand-in for AE2's ICraftingLink: only what this mod calls (a marker here).
package appeng.api.networking.crafting;

public interface ICraftingLink {
}
