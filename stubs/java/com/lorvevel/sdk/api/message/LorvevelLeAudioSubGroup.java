// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): one subgroup of an LE Audio broadcast.
package com.lorvevel.sdk.api.message;

public class LorvevelLeAudioSubGroup {
    public byte index;
    public byte[] codecId;
    public LorvevelCodecConfig codecConfig;
    public LorvevelLeAudioSubGroupBisInfo[] bisInfos;
}
