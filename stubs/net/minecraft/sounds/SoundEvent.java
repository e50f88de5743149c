// Stand-in for Minecraft's SoundEvent: a shape, only passed through by this mod.
package net.minecraft.sounds;

public class SoundEvent {
}
