// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the codec configuration of an LE Audio
// broadcast subgroup.
package com.lorvevel.sdk.api.message;

public class LorvevelCodecConfig {
    public byte samplingRate;
    public byte frameDuration;
    public int frameSize;
}
