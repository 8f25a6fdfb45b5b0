package com.lorvevel.liblogger;

import android.util.Log;

/**
 * Stand-in for the vendor SDK's logger (com.lorvevel.liblogger.LorvevelLogger), which is not
 * served. It writes through android.util.Log; the name given to the logger (a device address,
 * or "default") goes in front of each message.
 */
public class LorvevelLogger {

    private static final LorvevelLogger INSTANCE = new LorvevelLogger("default");

    public final String name;

    LorvevelLogger(String name) {
        this.name = name;
    }

    public static LorvevelLogger getInstance() {
        return INSTANCE;
    }

    public void d(String tag, String msg) {
        Log.d(tag, "[" + name + "] " + msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, "[" + name + "] " + msg);
    }

    public void e(Throwable t) {
        Log.e("LorvevelLogger", "[" + name + "] " + t, t);
    }
}
