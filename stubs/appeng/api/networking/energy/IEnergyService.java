// Stand-in for AE2's IEnergyService: only what this mod calls.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergyService {
    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);
}
