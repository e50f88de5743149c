package com.pelvetia.upgrade;

import appeng.api.upgrades.IUpgradeInventory;

public interface PatternProviderUpgradeHost {
    /**
     * The pelvetia$ prefix keeps this accessor from clashing with methods of the implementing class.
     */
    IUpgradeInventory pelvetia$getUpgrades();
}
