/*
 * Static front for one native sound-meter instance. create stores the handle once, and delete
 * frees it and sets it back to 0. Every other call reaches native code only while handle is
 * non-zero.
 */
package com.dorrotia.controlapp.audio;

public class SoundMeter {
    /**
     * 0 means there is no instance; the field is shared by every caller in the process.
     */
    public static long handle = 0;

    public static void create() {
        if (handle == 0) {
            handle = native_create();
        }
    }

    public static void initialize(float value) {
        if (handle != 0) {
            native_initialize(handle, value);
        }
    }

    public static void deinitialize() {
        if (handle != 0) {
            // Leaves handle set; only delete clears it.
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

    public static float getVolume() {
        // Without an instance this returns negative infinity, which compares below any finite
        // reading.
        return handle != 0 ? native_getVolume(handle) : Float.NEGATIVE_INFINITY;
    }

    private static native long native_create();
    private static native void native_initialize(long handle, float value);
    private static native void native_deinitialize(long handle);
    private static native void native_delete(long handle);
    private static native void native_start(long handle);
    private static native void native_stop(long handle);
    private static native float native_getVolume(long handle);
}
