// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the full adaptive ANC performance curves
// of each earbud; an earbud that did not report has null curves.
package com.lorvevel.sdk.api.message;

public class LorvevelFullAdaptiveAncPerformanceInfo {
    /** True when both earbuds reported. */
    private final boolean bothSides;
    private final double[] leftDecodeResponse;
    private final double[] leftLeakageResponse;
    private final double[] leftMeasureResponse;
    private final double[] rightDecodeResponse;
    private final double[] rightLeakageResponse;
    private final double[] rightMeasureResponse;

    public LorvevelFullAdaptiveAncPerformanceInfo(boolean bothSides,
                                                  double[] leftDecodeResponse, double[] leftLeakageResponse, double[] leftMeasureResponse,
                                                  double[] rightDecodeResponse, double[] rightLeakageResponse, double[] rightMeasureResponse) {
        this.bothSides = bothSides;
        this.leftDecodeResponse = leftDecodeResponse;
        this.leftLeakageResponse = leftLeakageResponse;
        this.leftMeasureResponse = leftMeasureResponse;
        this.rightDecodeResponse = rightDecodeResponse;
        this.rightLeakageResponse = rightLeakageResponse;
        this.rightMeasureResponse = rightMeasureResponse;
    }
}
