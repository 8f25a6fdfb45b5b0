/*
 * Base for request bodies; carries the key ApiClient attaches.
 */
package com.dorrotia.controlapp.api;

public abstract class ApiRequest {
    private String key;

    public final void setKey(String key) {
        this.key = key;
    }
}
