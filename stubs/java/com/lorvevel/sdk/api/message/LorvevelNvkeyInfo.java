// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): an NV key of one earbud and its value.
package com.lorvevel.sdk.api.message;

public class LorvevelNvkeyInfo {
    private final boolean isLeftRole;
    private final short nvkeyId;
    private final byte[] payload;

    public LorvevelNvkeyInfo(boolean isLeftRole, short nvkeyId, byte[] payload) {
        this.isLeftRole = isLeftRole;
        this.nvkeyId = nvkeyId;
        this.payload = payload;
    }

    public boolean getIsLeftRole() {
        return isLeftRole;
    }

    public short getNvkeyId() {
        return nvkeyId;
    }

    public byte[] getPayload() {
        return payload;
    }
}
