// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the adaptive-EQ index of each earbud;
// -1 where an earbud did not report.
package com.lorvevel.sdk.api.message;

public class LorvevelAdaptiveEqInfo {
    private final int leftIndex;
    private final int rightIndex;

    public LorvevelAdaptiveEqInfo(int leftIndex, int rightIndex) {
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
    }
}
