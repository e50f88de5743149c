// Stand-in for AE2's AECraftingPattern: a shape. The stand-in encodes no crafting patterns, so none
// is ever decoded; the mod only tests for this type and reads its substitution flags.
package appeng.crafting.pattern;

import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;

public abstract class AECraftingPattern implements IMolecularAssemblerSupportedPattern {
    public abstract boolean canSubstitute();

    public abstract boolean canSubstituteFluids();
}
