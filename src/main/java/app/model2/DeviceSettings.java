/*
 * Holds per-device settings and lazily attached firmware-update state. getOrCreate looks a device
 * up by key in a Hashtable supplied by the caller and inserts a new instance on a miss, so
 * repeated calls with the same key share one object. getFirmware creates the nested FirmwareInfo
 * on first access with its next check time set to the current time, so a fresh device is due for a
 * check at once. FirmwareInfo extracts the "c" query parameter from the left and right update URLs
 * and can push the next check one hour ahead.
 */
package app.model2;

import java.util.Hashtable;

/**
 * Stored per-device settings, identified by a key.
 *
 * displayName  — name shown in the UI
 * sidetoneOn   — sidetone enabled flag
 * current      — current-device flag
 * firmware     — nested FirmwareInfo tracking update availability
 */
public final class DeviceSettings {
    private boolean current;
    private FirmwareInfo firmware;
    private String displayName;
    private String key;
    private boolean sidetoneOn;

    /**
     * Returns the cached instance for key if there is one; otherwise builds one with only the key
     * set (flags false, other fields null) and stores it in cache before returning it. A null key
     * makes Hashtable.get throw NullPointerException.
     */
    public static DeviceSettings getOrCreate(String key, Hashtable cache) {
        DeviceSettings settings = (DeviceSettings) cache.get(key);
        if (settings != null) {
            return settings;
        }
        DeviceSettings deviceSettings = new DeviceSettings();
        deviceSettings.key = key;
        cache.put(key, deviceSettings);
        return deviceSettings;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public FirmwareInfo getFirmware() {
        // The first call stores a new FirmwareInfo and sets its next check time to now, so it is
        // due immediately; later calls return that same object.
        if (this.firmware == null) {
            FirmwareInfo firmwareInfo = new FirmwareInfo();
            this.firmware = firmwareInfo;
            FirmwareInfo.assignNextCheckTime(firmwareInfo, System.currentTimeMillis());
        }
        return this.firmware;
    }

    public String getKey() {
        return this.key;
    }

    public boolean isCurrent() {
        return this.current;
    }

    public boolean isSidetoneOn() {
        return this.sidetoneOn;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFirmware(FirmwareInfo firmwareInfo) {
        this.firmware = firmwareInfo;
    }

    public void setSidetoneOn(boolean sidetoneOn) {
        this.sidetoneOn = sidetoneOn;
    }

    /**
     * Firmware update state: left and right URLs, notes and times, and the
     * next check time.
     */
    public static final class FirmwareInfo {
        private long nextCheckTime;
        private String notesLeft;
        private String notesRight;
        private String timeLeft;
        private String timeRight;
        private String urlLeft;
        private String urlRight;

        public static void assignNextCheckTime(FirmwareInfo firmwareInfo, long value) {
            firmwareInfo.nextCheckTime = value;
        }

        /** Returns the non-empty value of the "c" query parameter of a URL, or null. */
        public static String parseCodeFromUrl(String url) {
            if (url == null) return null;
            int questionIndex = url.indexOf(63);
            if (questionIndex < 0) return null;
            // Pairs without '=' are skipped, and so is an empty value such as "c=", so a later
            // non-empty "c" pair can still be returned. The key match is case-sensitive and the
            // value is returned without URL decoding.
            for (String pair : url.substring(questionIndex + 1).split("&")) {
                int eq = pair.indexOf(61);
                if (eq >= 0) {
                    String key = pair.substring(0, eq);
                    if (key.equals("c")) {
                        String val = pair.substring(eq + 1);
                        if (!val.isEmpty()) return val;
                    }
                }
            }
            return null;
        }

        public long getNextCheckTime() {
            return this.nextCheckTime;
        }

        public String getNotesLeft() {
            return this.notesLeft;
        }

        public String getTimeLeft() {
            return this.timeLeft;
        }

        public String getUrlLeft() {
            return this.urlLeft;
        }

        public String getUrlRight() {
            return this.urlRight;
        }

        public String getCodeLeft() {
            return parseCodeFromUrl(this.urlLeft);
        }

        public String getCodeRight() {
            return parseCodeFromUrl(this.urlRight);
        }

        public void setNextCheckTime(long nextCheckTime) {
            this.nextCheckTime = nextCheckTime;
        }

        public void setNotesLeft(String notesLeft) {
            this.notesLeft = notesLeft;
        }

        public void setNotesRight(String notesRight) {
            this.notesRight = notesRight;
        }

        public void setTimeLeft(String timeLeft) {
            this.timeLeft = timeLeft;
        }

        public void setTimeRight(String timeRight) {
            this.timeRight = timeRight;
        }

        public void setUrlLeft(String urlLeft) {
            this.urlLeft = urlLeft;
        }

        public void setUrlRight(String urlRight) {
            this.urlRight = urlRight;
        }

        /** Sets the next check time to one hour from now. */
        public void scheduleNextCheck() {
            // 3600000 ms is one hour, measured from the wall clock, so changing the device clock
            // shifts when the check is due.
            this.nextCheckTime = System.currentTimeMillis() + 3600000;
        }
    }
}
