/*
 * Static front for a single native recorder instance identified by handle. create stores a handle
 * only when none exists, and delete frees it and sets it back to 0. Every other method forwards to
 * native code only while handle is non-zero; otherwise it does nothing or returns -1 or null.
 * getInfo unpacks a native float array into a RecordInfo: four header values followed by the
 * samples.
 */
package com.dorrotia.controlapp.audio;

import app.recording.PartInfo;

public class Recorder {
    /**
     * 0 means there is no native instance. The field is public and static, so every caller in the
     * process shares it.
     */
    public static long handle = 0;

    public static void create(PartInfo info) {
        // A repeated create keeps the first instance, and info is then ignored.
        if (handle == 0) {
            handle = native_create(info);
        }
    }

    public static void initialize(int inputDeviceId, int outputDeviceId, int inputVolume, int outputVolume) {
        if (handle != 0) {
            native_initialize(handle, inputDeviceId, outputDeviceId, inputVolume, outputVolume);
        }
    }

    public static void deinitialize() {
        if (handle != 0) {
            // handle stays set after this call, so only delete makes later calls no-ops.
            native_deinitialize(handle);
        }
    }

    public static void delete() {
        if (handle != 0) {
            native_delete(handle);
            // Cleared so that later calls do nothing and a fresh create can make a new instance.
            handle = 0;
        }
    }

    public static void startRecord() {
        if (handle != 0) {
            native_startRecord(handle);
        }
    }

    public static void stopRecord(boolean trimLastRecord) {
        if (handle != 0) {
            // trimLastRecord is passed through unchanged.
            native_stopRecord(handle, trimLastRecord);
        }
    }

    public static void startPlay() {
        if (handle != 0) {
            native_startPlay(handle);
        }
    }

    public static void stopPlay() {
        if (handle != 0) {
            native_stopPlay(handle);
        }
    }

    public static int getState() {
        // -1 is returned when there is no instance; the same holds for the other getters below.
        return handle != 0 ? native_getState(handle) : -1;
    }

    public static int getBufferIndex() {
        return handle != 0 ? native_getBufferIndex(handle) : -1;
    }

    public static void setBufferIndex(int index) {
        if (handle != 0) {
            native_setBufferIndex(handle, index);
        }
    }
    public static int getPlayPosition() {
        return handle != 0 ? native_getPlayPosition(handle) : -1;
    }

    public static void setPlayPosition(int position) {
        if (handle != 0) {
            native_setPlayPosition(handle, position);
        }
    }

    public static int getRecordPosition() {
        return handle != 0 ? native_getRecordPosition(handle) : -1;
    }

    public static void setRecordPosition(int position) {
        if (handle != 0) {
            native_setRecordPosition(handle, position);
        }
    }

    public static RecordInfo getInfo() {
        if (handle != 0) {
            // The array layout is [sampleRate, channelCount, bufferSize, bufferCount, samples...],
            // and the int casts truncate toward zero. For example, a length of 1004 gives 1000
            // samples, and sampleCount is always samples.length.
            float[] info = native_getInfo(handle);

            int sampleRate = (int)info[0];
            int channelCount = (int)info[1];
            int bufferSize = (int)info[2];
            int bufferCount = (int)info[3];

            // An array with fewer than four entries makes this length negative, and the allocation
            // throws.
            float[] samples = new float[info.length - 4];
            System.arraycopy(info, 4, samples, 0, samples.length);

            return new RecordInfo(sampleRate, channelCount, bufferSize, bufferCount, samples.length, samples);
        }
        else {
            // Returned without an instance, so callers must check for null.
            return null;
        }
    }

    public static void setSaving(boolean isSaving) {
        if (handle != 0) {
            native_setSaving(handle, isSaving);
        }
    }

    private static native long native_create(TonePlayer.Callback callback);
    private static native void native_deinitialize(long handle);
    private static native void native_delete(long handle);
    private static native void native_initialize(long handle, int inputDeviceId, int outputDeviceId, int inputVolume, int outputVolume);
    private static native void native_startRecord(long handle);
    private static native void native_stopRecord(long handle, boolean trimLastRecord);
    private static native void native_startPlay(long handle);
    private static native void native_stopPlay(long handle);
    private static native int native_getState(long handle);
    private static native int native_getBufferIndex(long handle);
    private static native void native_setBufferIndex(long handle, int index);
    private static native int native_getPlayPosition(long handle);
    private static native void native_setPlayPosition(long handle, int position);
    private static native int native_getRecordPosition(long handle);
    private static native void native_setRecordPosition(long handle, int position);
    private static native float[] native_getInfo(long handle);
    private static native void native_setSaving(long handle, boolean isSaving);

    /**
     * Fields cannot be reassigned, but the samples array is handed out as is and its contents can
     * still be changed.
     */
    public static final class RecordInfo {
        public final int sampleRate;
        public final int channelCount;
        public final int bufferSize;
        public final int bufferCount;
        public final int sampleCount;
        public final float[] samples;

        public RecordInfo(int sampleRate, int channelCount, int bufferSize, int bufferCount, int sampleCount, float[] samples) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.bufferSize = bufferSize;
            this.bufferCount = bufferCount;
            this.sampleCount = sampleCount;
            this.samples = samples;
        }
    }
}
