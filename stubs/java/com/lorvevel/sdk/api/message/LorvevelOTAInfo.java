// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the state of the running firmware update.
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.FotaStatus;

public class LorvevelOTAInfo {
    private FotaStatus fotaStatus;

    public void setFotaStatus(FotaStatus fotaStatus) {
        this.fotaStatus = fotaStatus;
    }
}
