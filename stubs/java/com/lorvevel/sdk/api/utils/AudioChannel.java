// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the audio channel an earbud plays.
package com.lorvevel.sdk.api.utils;

public enum AudioChannel {
    STEREO_LEFT,
    STEREO_RIGHT
}
