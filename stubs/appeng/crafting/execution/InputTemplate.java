// Stand-in for AE2's InputTemplate: one accepted input key and its amount per pattern unit.
package appeng.crafting.execution;

import appeng.api.stacks.AEKey;

public record InputTemplate(AEKey key, long amount) {
}
