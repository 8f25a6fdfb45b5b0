// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the outcome passed with every result.
package com.lorvevel.sdk.api.utils;

public enum LorvevelStatusCode {
    STATUS_SUCCESS("Success"),
    STATUS_FAIL("Fail"),
    STATUS_CANCEL("Cancel"),
    STATUS_TIMEOUT("Timeout");

    private final String description;

    LorvevelStatusCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
