// Stand-in for ME Requester's Utils: only what this mod calls.
package com.almostreliable.merequester;

import net.minecraft.resources.ResourceLocation;

public final class Utils {
    public static ResourceLocation getRL(String path) {
        return ResourceLocation.fromNamespaceAndPath("merequester", path);
    }
}
