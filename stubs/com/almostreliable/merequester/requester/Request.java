// Stand-in for ME Requester's request: one slot asking to keep an amount of an item in ME storage.
package com.almostreliable.merequester.requester;

import appeng.api.stacks.AEItemKey;

import com.almostreliable.merequester.requester.abstraction.RequestHost;
import com.almostreliable.merequester.requester.status.StatusState;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class Request {
    private final RequestHost host;
    private final int index;
    private boolean state = true;
    @Nullable
    private AEItemKey key;
    /**
     * No batch size is kept in this stub, unlike ME Requester, whose requests also hold and save
     * one.
     */
    private long amount;
    StatusState clientStatus = StatusState.IDLE;

    public Request(RequestHost host, int index) {
        this.host = host;
        this.index = index;
    }

    public void updateKey(@Nullable AEItemKey key, long amount) {
        this.key = key;
        this.amount = amount;
    }

    @Nullable
    public AEItemKey getKey() {
        return key;
    }

    public long getAmount() {
        return amount;
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("state", state);
        tag.putLong("amount", amount);
        if (key != null) {
            tag.put("key", key.toTag(registries));
        }
        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        state = tag.getBoolean("state");
        amount = tag.getLong("amount");
        key = tag.contains("key") ? AEItemKey.fromTag(registries, tag.getCompound("key")) : null;
    }

    // Tells whether the other copy (the client's) must be brought up to date.
    public boolean isDifferent(Request other) {
        return state != other.state || amount != other.amount || !Objects.equals(key, other.key);
    }

    public void resetSlot() {
        state = true;
        key = null;
        amount = 0;
    }

    public int getIndex() {
        return index;
    }

    public boolean getState() {
        return state;
    }

    public void updateState(boolean state) {
        this.state = state;
    }

    public StatusState getClientStatus() {
        return clientStatus;
    }

    public RequestHost getRequesterReference() {
        return host;
    }
}
