// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): one parametric-EQ curve.
package com.lorvevel.sdk.api.message;

import java.util.LinkedList;

public class LorvevelEQPayload {
    /** One IIR band. */
    public static class EQIDParam {
        private int bandType;
        private float frequency;
        private float gainValue;
        private float qValue;

        public int getBandType() {
            return bandType;
        }

        public void setBandType(int bandType) {
            this.bandType = bandType;
        }

        public float getFrequency() {
            return frequency;
        }

        public void setFrequency(float frequency) {
            this.frequency = frequency;
        }

        public float getGainValue() {
            return gainValue;
        }

        public void setGainValue(float gainValue) {
            this.gainValue = gainValue;
        }

        public float getQValue() {
            return qValue;
        }

        public void setQValue(float qValue) {
            this.qValue = qValue;
        }
    }

    private int index;
    private int bandCount;
    private int sampleRate;
    /** Every sample rate the curve is for; null when only sampleRate applies. */
    private int[] allSampleRates;
    private float leftGain;
    private float rightGain;
    private float calibration;
    private LinkedList<EQIDParam> iirParams;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getBandCount() {
        return bandCount;
    }

    public void setBandCount(int bandCount) {
        this.bandCount = bandCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int[] getAllSampleRates() {
        return allSampleRates;
    }

    public void setAllSampleRates(int[] allSampleRates) {
        this.allSampleRates = allSampleRates;
    }

    public float getLeftGain() {
        return leftGain;
    }

    public void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    public void setRightGain(float rightGain) {
        this.rightGain = rightGain;
    }

    public void setCalibration(float calibration) {
        this.calibration = calibration;
    }

    public LinkedList<EQIDParam> getIirParams() {
        return iirParams;
    }

    public void setIirParams(LinkedList<EQIDParam> iirParams) {
        this.iirParams = iirParams;
    }
}
