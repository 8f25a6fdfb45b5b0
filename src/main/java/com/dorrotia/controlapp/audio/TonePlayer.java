/*
 * Static front for one native tone-player instance, built around the Callback passed to create.
 * create stores the handle only if none exists, delete frees it and sets it back to 0, and every
 * other call forwards only while handle is non-zero. setEar passes the Ear's int value to native
 * code, while frequency and amplitude are passed as floats.
 */
package com.dorrotia.controlapp.audio;

import device.Ear;

public class TonePlayer {
    /**
     * 0 means there is no instance; the field is public, static and shared by all callers.
     */
    public static long handle = 0;

    public static void create(Callback callback) {
        if (handle == 0) {
            // A later create with a different callback is ignored while this instance exists.
            handle = native_create(callback);
        }
    }

    public static void initialize(float value) {
        if (handle != 0) {
            native_initialize(handle, value);
        }
    }

    public static void deinitialize() {
        if (handle != 0) {
            // handle stays set after this call; only delete clears it.
            native_deinitialize(handle);
        }
    }

    public static void delete() {
        if (handle != 0) {
            native_delete(handle);
            handle = 0;
        }
    }

    public static void start() {
        if (handle != 0) {
            native_start(handle);
        }
    }

    public static void stop() {
        if (handle != 0) {
            native_stop(handle);
        }
    }

    public static void setEar(Ear ear) {
        if (handle != 0) {
            // A null ear throws here, but only while an instance exists.
            native_setEar(handle, ear.getValue());
        }
    }

    public static void setFrequency(float frequency) {
        if (handle != 0) {
            native_setFrequency(handle, frequency);
        }
    }

    public static void setAmplitude(float amplitude) {
        if (handle != 0) {
            native_setAmplitude(handle, amplitude);
        }
    }

    private static native long native_create(Callback callback);
    private static native void native_initialize(long handle, float value);
    private static native void native_deinitialize(long handle);
    private static native void native_delete(long handle);
    private static native void native_start(long handle);
    private static native void native_stop(long handle);
    private static native void native_setEar(long handle, int value);
    private static native void native_setFrequency(long handle, float frequency);
    private static native void native_setAmplitude(long handle, float level);

    /**
     * Declares no methods; its only use here is as the type of the object handed to native create.
     */
    public interface Callback {
    }
}
