// Stand-in for NeoForge's RegisterEvent: posting it on the mod bus makes every DeferredRegister
// attached to that bus create its entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
