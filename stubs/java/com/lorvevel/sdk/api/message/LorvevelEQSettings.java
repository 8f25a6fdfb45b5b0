// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): one stored EQ setting.
package com.lorvevel.sdk.api.message;

public class LorvevelEQSettings {
    private int categoryId;
    private LorvevelEQPayload eqPayload;
    /** 1 for the running setting. */
    private int status;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public LorvevelEQPayload getEqPayload() {
        return eqPayload;
    }

    public void setEqPayload(LorvevelEQPayload eqPayload) {
        this.eqPayload = eqPayload;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
