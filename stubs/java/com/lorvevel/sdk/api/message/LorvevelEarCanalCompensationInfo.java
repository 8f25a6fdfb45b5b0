// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the ear-canal compensation state.
package com.lorvevel.sdk.api.message;

public class LorvevelEarCanalCompensationInfo {
    private int earCanalCompensationOnOff;
    private int earCanalCompensationFilter;
    private byte earCanalCompensationStatus;
    private int defaultFilter;
    /** The ANC filter (UI ordinal) the compensation was measured with. */
    private int filter;

    public int getEarCanalCompensationOnOff() {
        return earCanalCompensationOnOff;
    }

    public void setEarCanalCompensationOnOff(int earCanalCompensationOnOff) {
        this.earCanalCompensationOnOff = earCanalCompensationOnOff;
    }

    public int getEarCanalCompensationFilter() {
        return earCanalCompensationFilter;
    }

    public void setEarCanalCompensationFilter(int earCanalCompensationFilter) {
        this.earCanalCompensationFilter = earCanalCompensationFilter;
    }

    public void setEarCanalCompensationStatus(byte earCanalCompensationStatus) {
        this.earCanalCompensationStatus = earCanalCompensationStatus;
    }

    public int getDefaultFilter() {
        return defaultFilter;
    }

    public void setDefaultFilter(int defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }
}
