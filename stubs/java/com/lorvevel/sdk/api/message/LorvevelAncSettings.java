// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): ANC / pass-through settings. filter, gain,
// mode, saveOrNot and syncMode describe one setting to report or write; ancPassthruFilter, ancGain,
// passthruGain and ancData hold the device's stored state that a control keeps.
package com.lorvevel.sdk.api.message;

public class LorvevelAncSettings {
    /** The filters as the UI numbers them; the int filter values are these ordinals. */
    public enum UI_ANC_FILTER {
        OFF,
        ANC1,
        ANC2,
        ANC3,
        ANC4,
        PassThrough1,
        PassThrough2,
        PassThrough3,
        HybridPassThrough1,
        HybridPassThrough2,
        HybridPassThrough3,
        VividPassThrough1,
        VividPassThrough2,
        VividPassThrough3
    }

    private int filter;
    private double gain;
    private int ancMode;
    private boolean saveOrNot;
    private int syncMode;
    private int ancPassthruFilter;
    private double ancGain;
    private double passthruGain;
    private byte[] ancData;

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public int getAncMode() {
        return ancMode;
    }

    public void setAncMode(int ancMode) {
        this.ancMode = ancMode;
    }

    public boolean getSaveOrNot() {
        return saveOrNot;
    }

    public void setSaveOrNot(boolean saveOrNot) {
        this.saveOrNot = saveOrNot;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    /** The device's own filter code. */
    public int getAncPassthruFilter() {
        return ancPassthruFilter;
    }

    public void setAncPassthruFilter(int ancPassthruFilter) {
        this.ancPassthruFilter = ancPassthruFilter;
    }

    public double getAncGain() {
        return ancGain;
    }

    public void setAncGain(double ancGain) {
        this.ancGain = ancGain;
    }

    public double getPassthruGain() {
        return passthruGain;
    }

    public void setPassthruGain(double passthruGain) {
        this.passthruGain = passthruGain;
    }

    public byte[] getAncData() {
        return ancData;
    }

    public void setAncData(byte[] ancData) {
        this.ancData = ancData;
    }

    /**
     * The stored gain that goes with a UI filter: the ANC gain for ANC1 to ANC4, the pass-through
     * gain for PassThrough1 to 3, and 0.0 for any other filter.
     */
    public double queryGain(int uiFilter) {
        if (uiFilter >= UI_ANC_FILTER.ANC1.ordinal() && uiFilter <= UI_ANC_FILTER.ANC4.ordinal()) {
            return ancGain;
        }
        if (uiFilter >= UI_ANC_FILTER.PassThrough1.ordinal() && uiFilter <= UI_ANC_FILTER.PassThrough3.ordinal()) {
            return passthruGain;
        }
        return 0.0;
    }
}
