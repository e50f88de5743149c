// Stand-in for Minecraft's SoundSource: a shape, only passed through by this mod.
package net.minecraft.sounds;

public enum SoundSource {
}
