// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the input of an ANC user-trigger
// calibration and the coefficients it produced.
package com.lorvevel.sdk.api.message;

public class LorvevelAncUserTriggerSettings {
    private String inputPath;
    private String outputPath;
    private int status;
    private int filter;
    private Integer leftAncOffset;
    private Integer rightAncOffset;
    private byte[] leftAncData;
    private byte[] rightAncData;

    /** The parameter file the calibration reads. */
    public String getInputPath() {
        return inputPath;
    }

    /** Where the calibration writes its results. */
    public String getOutputPath() {
        return outputPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    /** The left earbud's user-unaware threshold. */
    public Integer getLeftAncOffset() {
        return leftAncOffset;
    }

    public void setLeftAncOffset(Integer leftAncOffset) {
        this.leftAncOffset = leftAncOffset;
    }

    /** The right earbud's user-unaware threshold. */
    public Integer getRightAncOffset() {
        return rightAncOffset;
    }

    public void setRightAncOffset(Integer rightAncOffset) {
        this.rightAncOffset = rightAncOffset;
    }

    /** The left earbud's coefficients. */
    public byte[] getLeftAncData() {
        return leftAncData;
    }

    public void setLeftAncData(byte[] leftAncData) {
        this.leftAncData = leftAncData;
    }

    /** The right earbud's coefficients. */
    public byte[] getRightAncData() {
        return rightAncData;
    }

    public void setRightAncData(byte[] rightAncData) {
        this.rightAncData = rightAncData;
    }
}
