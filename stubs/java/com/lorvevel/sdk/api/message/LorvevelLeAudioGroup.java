// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): an LE Audio broadcast group (BIG) and its
// subgroups.
package com.lorvevel.sdk.api.message;

public class LorvevelLeAudioGroup {
    public byte syncStatus;
    public LorvevelLeAudioSubGroup[] subGroups;
}
