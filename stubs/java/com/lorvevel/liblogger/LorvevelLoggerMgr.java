package com.lorvevel.liblogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor SDK's logger registry (com.lorvevel.liblogger.LorvevelLoggerMgr): one
 * logger per name (a device address), made on first use.
 */
public class LorvevelLoggerMgr {

    private static final LorvevelLoggerMgr INSTANCE = new LorvevelLoggerMgr();

    private final ConcurrentHashMap<String, LorvevelLogger> loggers = new ConcurrentHashMap<>();

    public static LorvevelLoggerMgr getInstance() {
        return INSTANCE;
    }

    public LorvevelLogger getLogger(String name) {
        return loggers.computeIfAbsent(name, LorvevelLogger::new);
    }
}
