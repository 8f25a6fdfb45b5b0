package com.lorvevel.libcommon;

import com.lorvevel.liblogger.LorvevelLogger;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.TxScheduler;
import connection.ConnectionParams;
import priority.Priority;

/**
 * Stand-in for the vendor SDK's common manager: reads the chip name, NVDM version, device role and
 * device type of one device through its host, one RACE command at a time (0x5A with ids 0x0F00,
 * 0x0F01, 0x0F02 and 0x0F03, which the earbuds stand-in RaceEarbuds answers with a 0x5B of status
 * and value). A read goes out through the host's send scheduler under the locker key
 * "LorvevelCommonMgr" and is released when its answer comes. An answer with a non-zero status
 * stops the manager when stopWhenFail is set (onStopped), otherwise it is reported with success
 * false. A read not answered within 2 s is reported through onResponseTimeout.
 */
public final class LorvevelCommonMgr {
    static final String TAG = "LorvevelCommonMgr";
    static final int CHIP_NAME = 0x0F00;
    static final int NVDM_VERSION = 0x0F01;
    static final int DEVICE_ROLE = 0x0F02;
    static final int DEVICE_TYPE = 0x0F03;
    static final long RESPONSE_TIMEOUT_MS = 2000;

    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final String address;
    public final AbstractHost host;
    public final ConnectionParams connectionParams;
    public final ConcurrentHashMap<String, LorvevelCommonListener> listeners = new ConcurrentHashMap<>();
    public boolean stopWhenFail;
    /** The chip type name the SDK has learned so far. */
    public String chipType = "";
    private int pendingId = -1;
    private Timer timer;

    private final HostDataListener dataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            return onPacket(packet);
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {
        }
    };

    public LorvevelCommonMgr(String address, AbstractHost host, ConnectionParams connectionParams) {
        this.address = address;
        this.host = host;
        this.connectionParams = connectionParams;
        host.addDataListener(TAG, dataListener);
    }

    public void addListener(String tag, LorvevelCommonListener listener) {
        listeners.put(tag, listener);
    }

    public void setMgrStopWhenFail(boolean stopWhenFail) {
        this.stopWhenFail = stopWhenFail;
    }

    public void setChipType(String chipType) {
        this.chipType = chipType;
    }

    public void readChipName() {
        send(CHIP_NAME);
    }

    public void getNvdmVersion() {
        send(NVDM_VERSION);
    }

    public void getDeviceRole() {
        send(DEVICE_ROLE);
    }

    public void getDeviceType() {
        send(DEVICE_TYPE);
    }

    public synchronized void destroy() {
        host.removeDataListener(TAG);
        cancelTimer();
        pendingId = -1;
        listeners.clear();
    }

    private synchronized void send(final int id) {
        pendingId = id;
        final byte[] raw = {0x05, 0x5A, 2, 0, (byte) id, (byte) (id >> 8)};
        host.setDataCallback(new TxScheduler.TxData() {
            @Override
            public Priority getPriority() {
                return Priority.High;
            }

            @Override
            public String getLockerKey() {
                return TAG;
            }

            @Override
            public byte[] getData() {
                return raw;
            }
        });
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout(id);
            }
        }, RESPONSE_TIMEOUT_MS);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void onTimeout(int id) {
        synchronized (this) {
            if (pendingId != id) {
                return;
            }
            pendingId = -1;
        }
        logger.d(TAG, "state = response timeout: " + id);
        host.setDeviceName(TAG);
        for (LorvevelCommonListener listener : listeners.values()) {
            listener.onResponseTimeout();
        }
    }

    private boolean onPacket(byte[] packet) {
        if (packet == null || packet.length < 7 || packet[1] != 0x5B) {
            return false;
        }
        int id = (packet[4] & 0xFF) | ((packet[5] & 0xFF) << 8);
        synchronized (this) {
            if (id != pendingId) {
                return false;
            }
            pendingId = -1;
            cancelTimer();
        }
        host.setDeviceName(TAG);
        String stage = stageName(id);
        boolean success = packet[6] == 0;
        if (!success && stopWhenFail) {
            for (LorvevelCommonListener listener : listeners.values()) {
                listener.onStopped(stage);
            }
            return true;
        }
        byte value = packet.length > 7 ? packet[7] : 0;
        for (LorvevelCommonListener listener : listeners.values()) {
            switch (id) {
                case CHIP_NAME:
                    listener.onNotifyReadChipName(success,
                            new String(Arrays.copyOfRange(packet, 7, packet.length), StandardCharsets.US_ASCII));
                    break;
                case NVDM_VERSION:
                    listener.onNotifyReadNvdmVersion(success, value);
                    break;
                case DEVICE_ROLE:
                    listener.onNotifyReadDeviceRole(success, value);
                    break;
                default:
                    if (success) {
                        listener.onNotifyReadDeviceType(value, packet.length > 8 ? packet[8] : 0);
                    } else {
                        listener.onStopped(stage);
                    }
                    break;
            }
            if (success) {
                listener.OnRespSuccess(stage);
            }
        }
        return true;
    }

    private static String stageName(int id) {
        switch (id) {
            case CHIP_NAME:
                return "ReadChipName";
            case NVDM_VERSION:
                return "GetNvdmVersion";
            case DEVICE_ROLE:
                return "GetDeviceRole";
            default:
                return "GetDeviceType";
        }
    }
}
