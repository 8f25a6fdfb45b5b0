// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): one broadcast isochronous stream (BIS) of
// a subgroup.
package com.lorvevel.sdk.api.message;

public class LorvevelLeAudioSubGroupBisInfo {
    public byte index;
    public byte[] channelCodecData;
}
