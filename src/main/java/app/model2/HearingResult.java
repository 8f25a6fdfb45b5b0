/*
 * Plain mutable record of one hearing test: start and end Date, a float hearing age, and float
 * arrays for each ear. Getters return the stored array and Date references themselves, so changes
 * a caller makes to them show up in this object.
 */
package app.model2;

import java.util.Date;

/**
 * Stores hearing test results: start and end time, hearing age and the
 * values for the left and right ear.
 */
public final class HearingResult {
    private Date startTime;
    private Date endTime;
    private float hearingAge;
    /**
     * The length and meaning of each entry are set by whatever code fills the arrays; this class
     * checks neither.
     */
    private float[] right;
    private float[] left;

    public Date getEndTime() {
        return endTime;
    }

    public float getHearingAge() {
        return hearingAge;
    }

    public float[] getLeft() {
        return left;
    }

    public float[] getRight() {
        return right;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setHearingAge(float hearingAge) {
        this.hearingAge = hearingAge;
    }

    public void setLeft(float[] left) {
        this.left = left;
    }

    public void setRight(float[] right) {
        this.right = right;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
