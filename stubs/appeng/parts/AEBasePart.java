// Stand-in for AE2's part base: a part sits on a host (a cable bus), or on none yet.
package appeng.parts;

import appeng.api.parts.IPartHost;

import org.jetbrains.annotations.Nullable;

public abstract class AEBasePart {
    @Nullable
    private final IPartHost host;

    protected AEBasePart(@Nullable IPartHost host) {
        this.host = host;
    }

    @Nullable
    public IPartHost getHost() {
        return host;
    }

    // The stand-in saves only when writeToNBT is called, so there is nothing to mark.
    public void saveChanges() {
    }
}
