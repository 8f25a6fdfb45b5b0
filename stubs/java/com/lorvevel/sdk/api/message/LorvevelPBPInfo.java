// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the Public Broadcast Profile data of an
// LE Audio broadcast source.
package com.lorvevel.sdk.api.message;

public class LorvevelPBPInfo {
    public String name;
    /** The 3-byte broadcast id. */
    public byte[] id;
    public boolean encrypted;
}
