/*
 * Drives one device connection and the handshake that follows it. connect opens a BLE or SPP link
 * and hands the linker hostStateListener. onHostConnected clears the manager's controls and flow
 * queue and calls init on the host, and onHostInitialized starts a chain of queued requests: chip
 * name, then NVDM version for some chips, then device type, then the device role for earbuds on
 * BLE or LEA. Each listener queues the next step, and the chain ends either by marking the chip
 * initialised and reporting 1012 or by reporting a failure code and disconnecting.
 */
package app.device.control;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lorvevel.linker.LorvevelLinker;
import app.host.AbstractHost;
import app.host.HostStateListener;
import connection.BleConnection;
import connection.SppConnectionParams;

public final class LorvevelConnector {
    public final LorvevelSdkManager manager;
    /**
     * Set by connect and read by the host and request callbacks without a null check, so connect
     * must run before any of them; only disconnect tolerates null.
     */
    public LorvevelDevice device;
    public final LorvevelLinker linker;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public boolean pendingDisconnect = false;
    /**
     * Also the monitor that connect, disconnect, notifyConnectionStatus and the register methods
     * synchronise on, so a status notification never interleaves with a connect or disconnect that
     * is in progress.
     */
    public final ConcurrentLinkedQueue<ConnectionListener> connectionListeners;
    /**
     * Holds the last value passed to notifyConnectionStatus. It starts at 1022, the value
     * onHostDisconnected reports, and onHostError compares it with 1001.
     */
    public int status = 1022;

    public interface ConnectionListener {
        void onStatusChanged(int status);
    }

    public LorvevelConnector(LorvevelSdkManager context, Context applicationContext) {
        manager = context;
        linker = new LorvevelLinker(applicationContext);
        ConnectionProtocol.PROTOCOL_BLE.getValue();
        ConnectionProtocol.PROTOCOL_SPP.getValue();
        ConnectionProtocol.PROTOCOL_LEA.getValue();
        connectionListeners = new ConcurrentLinkedQueue<>();
    }

    /**
     * Queues a role query only for earbuds on BLE or LEA; any other protocol or device type does
     * nothing. The answer goes to roleCheckListener, which acts only when the role is not
     * accepted.
     */
    public void checkDeviceRole() {
        logger.e("LorvevelConnector", "function = checkDeviceRole");
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA
                || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
            if (manager.deviceType == DeviceType.EARBUDS) {
                logger.d("LorvevelConnector", "state = check device role");
                manager.getCommonControl();
                DeviceRequest request = new DeviceRequest(
                        LorvevelSdkManager.FlowCommand.GET_DEVICE_ROLE,
                        LorvevelMessageID.DEVICE_ROLE,
                        roleCheckListener
                );
                manager.addFlow(request);
            }
        }
    }

    public void connect(LorvevelDevice lorvevelDevice) {
        logger.d("LorvevelConnector", "function = connect(): " + lorvevelDevice.getTargetAddr());
        synchronized (connectionListeners) {
            // 1011 is reported before the device field is replaced. The monitor keeps disconnect
            // and other notifications out until the link request has been issued.
            notifyConnectionStatus(1011);
            device = lorvevelDevice;
            AbstractHost receivedHost;
            HashMap<String, HostStateListener> map = new HashMap<>();
            // Registered under the key LorvevelConnector, and onHostDisconnected removes the
            // listener by the same key, so the two strings must stay equal.
            map.put("LorvevelConnector", hostStateListener);
            // BLE and LEA both use a BleConnection, which also carries the related device MAC;
            // every other protocol falls through to SPP.
            if ((lorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) ||
                    (lorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA)) {
                logger.d("LorvevelConnector", "state = " + lorvevelDevice.getPreferredProtocol().getName());
                BleConnection bleConnection = new BleConnection(device.getTargetAddr());
                bleConnection.relatedDeviceMac = device.getRelatedDeviceMAC();
                receivedHost = linker.connect(bleConnection, map);
            } else {
                logger.d("LorvevelConnector", "state = PROTOCOL_SPP");
                SppConnectionParams sppParams = new SppConnectionParams(device.getTargetAddr());
                receivedHost = linker.connect(sppParams, map);
            }
            if (receivedHost != null) receivedHost.enabled = false;
        }
    }

    public void disconnect() {
        logger.d("LorvevelConnector", "function = disconnect()");
        synchronized (connectionListeners) {
            // With no device there is no address to drop, so the call only logs. Otherwise 1021 is
            // reported before the linker is asked to disconnect.
            if (device == null) {
                logger.d("LorvevelConnector", "state = mLorvevelDevice is null");
            } else {
                notifyConnectionStatus(1021);
                linker.disconnect(device.getTargetAddr());
            }
        }
    }

    public void notifyConnectionStatus(int connectionStatus) {
        logger.d("LorvevelConnector", "function = notifyConnectionStatus: " + connectionStatus);
        // status is written before the monitor is taken, so a reader outside the monitor can see
        // the new value before any listener is told. Listeners run on the caller's thread while
        // the monitor is held. Java monitors are reentrant, so a listener may register or
        // unregister on the same thread, and the queue's weakly consistent iterator does not throw
        // on that change.
        status = connectionStatus;
        synchronized (connectionListeners) {
            for (ConnectionListener connectionListener : connectionListeners) {
                connectionListener.onStatusChanged(connectionStatus);
            }
        }
    }

    public void registerConnectionListener(ConnectionListener connectionListener) {
        logger.d("LorvevelConnector", "function = registerConnectionListener()");
        synchronized (connectionListeners) {
            // The contains check inside the monitor keeps a listener from being added twice, so
            // each registered listener is called once per status.
            if (!connectionListeners.contains(connectionListener)) {
                connectionListeners.add(connectionListener);
            }
        }
    }

    public void unregisterConnectionListener(ConnectionListener connectionListener) {
        logger.d("LorvevelConnector", "function = unregisterConnectionListener()");
        synchronized (connectionListeners) {
            if (connectionListeners.contains(connectionListener)) {
                connectionListeners.remove(connectionListener);
            }
        }
    }

    public final HostStateListener hostStateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            manager.getCommonControl();
            DeviceRequest request = new DeviceRequest(
                    LorvevelSdkManager.FlowCommand.GET_CHIP_NAME,
                    LorvevelMessageID.GET_CHIP_SETTING,
                    chipNameListener
            );
            manager.addFlow(request);
        }

        @Override
        public void onHostConnected() {
            // Each reset step takes the manager's lock, first with an immediate tryLock and then
            // with a wait of up to 3000 ms. If both attempts fail, the step is skipped without
            // error and its state stays as it was. An interrupt during the wait is caught and
            // logged, and the finally block releases only a lock this thread holds.
            ReentrantLock lock = manager.lock;
            LorvevelLogger sdkLogger = manager.logger;
            // reset the cached controls and chip state
            sdkLogger.d("LorvevelSDK", "function = initMgr-begin");
            try {
                if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                    // Clears every cached control and the chip identity so the handshake for the
                    // new link resolves them again; isChipInitialized stays false until the
                    // handshake succeeds.
                    manager.destroyMgr();
                    manager.commonControl = null;
                    manager.ab155xDeviceControl = null;
                    manager.ab1562DeviceControl = null;
                    manager.ab1568DeviceControl = null;
                    manager.ab158xDeviceControl = null;
                    manager.peqControl = null;
                    manager.ab155xFotaControl = null;
                    manager.ab1562FotaControl = null;
                    manager.ab1568FotaControl = null;
                    manager.ab1568RelayFotaControl = null;
                    manager.chipType = ChipType.UNKNOWN;
                    manager.isChipInitialized = false;
                }
            } catch (Exception e) {
                sdkLogger.e(e);
            } finally {
                if (lock.isHeldByCurrentThread()) lock.unlock();
            }
            sdkLogger.d("LorvevelSDK", "function = initMgr-end");
            // drop all queued flows
            sdkLogger.d("LorvevelSDK", "function = initFlowQueue-begin");
            try {
                // Taken as a separate acquisition, so the flow queue can be cleared even when the
                // first reset timed out. Dropping the queue and the running flow discards requests
                // left over from an earlier link.
                if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                    manager.flowQueue.clear();
                    manager.runningFlow = null;
                }
            } catch (Exception e) {
                sdkLogger.e(e);
            } finally {
                if (lock.isHeldByCurrentThread()) lock.unlock();
            }
            sdkLogger.d("LorvevelSDK", "function = initFlowQueue-end");
            String targetAddr = device.getTargetAddr();
            // Android accepts only colon-separated upper-case hexadecimal addresses here. An
            // invalid address, or one the linker has no host for, is only logged, and init is not
            // called.
            if (!BluetoothAdapter.checkBluetoothAddress(targetAddr)) {
                linker.logger.e("LorvevelLinker", "error = not a valid Bluetooth address: " + targetAddr);
            } else if (!linker.mNameHostMap.containsKey(targetAddr)) {
                linker.logger.e("LorvevelLinker", "error = not a connected device: " + targetAddr);
            } else {
                linker.mNameHostMap.get(targetAddr).init();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
            notifyConnectionStatus(1001);
        }

        @Override
        public void onHostDisconnected() {
            notifyConnectionStatus(1022);
            // With pendingDisconnect set, the host is reopened and the manager is kept. Otherwise
            // the manager is destroyed and this listener is detached by the key set in connect;
            // the detach is skipped when the linker no longer has a host for the address.
            if (pendingDisconnect) {
                linker.getHost(device.getTargetAddr()).reopen();
            } else {
                manager.destroyMgr();
                if (linker.getHost(device.getTargetAddr()) != null) {
                    linker.getHost(device.getTargetAddr()).removeStateListener("LorvevelConnector");
                }
            }
        }

        @Override
        public void onHostError(int errorCode) {
            logger.e("LorvevelConnector", "function = onHostError: " + errorCode);
            // Only error 3031 for earbuds on LEA is treated specially, and it sends no failure
            // status. If the current status is anything but 1001, the one onHostWaitingConnectable
            // sets, the role is checked again; at 1001 the error is only logged. Every other
            // error, protocol or device type reports 1031.
            if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA &&
                    manager.deviceType == DeviceType.EARBUDS) {
                if (errorCode == 3031) {
                    if (status != 1001) {
                        logger.d("LorvevelConnector", "state = check device role");
                        manager.getCommonControl();
                        DeviceRequest request = new DeviceRequest(
                                LorvevelSdkManager.FlowCommand.GET_DEVICE_ROLE,
                                LorvevelMessageID.DEVICE_ROLE,
                                roleCheckListener
                        );
                        manager.addFlow(request);
                    } else {
                        logger.d("LorvevelConnector", "variable = mCurrentStatus is WAITING_CONNECTABLE");
                    }
                    return;
                }
            }
            notifyConnectionStatus(1031);
        }
    };

    public final LorvevelDeviceListener chipNameListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg message) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                // The content is cast to String and upper-cased, so the matching below ignores
                // case and the stored chipName is upper case.
                String chipName = ((String) message.getMsgContent()).toUpperCase();
                manager.chipName = chipName;
                logger.d("LorvevelConnector", String.format("variable = ChipName = %s", chipName));
                boolean newVersion = false;
                // Order matters: AB1562E is tested before AB1562 because any name that contains
                // AB1562E also contains AB1562. For example, AB1562E_EVK becomes AB1562E and not
                // AB1562.
                if (chipName.contains("AB1562E")) {
                    manager.chipType = ChipType.AB1562E;
                } else if (chipName.contains("AB1562")) {
                    manager.chipType = ChipType.AB1562;
                } else {
                    // The AB158 and MT283 prefixes are tested before the wider MT prefix below, so
                    // MT2833 lands in the AB158x family, while MT2811 reaches the next branch and
                    // becomes AB1568.
                    if (chipName.startsWith("AB158") || chipName.startsWith("MT283")) {
                        if (chipName.contains("DUAL_CHIP")) {
                            manager.chipType = ChipType.AB158x_DUAL;
                        } else {
                            manager.chipType = ChipType.AB158x;
                        }
                    } else if (chipName.contains("AB1565") || chipName.contains("AB1568") || chipName.startsWith("MT")) {
                        // In this family only an AB1565 or AB1568 name that also contains
                        // DUAL_CHIP gets a dual type. Any other name, such as a plain AB1565 or an
                        // MT name without those parts, becomes AB1568.
                        if (chipName.contains("AB1565") && chipName.contains("DUAL_CHIP")) {
                            manager.chipType = ChipType.AB1565_DUAL;
                        } else if (chipName.contains("AB1568") && chipName.contains("DUAL_CHIP")) {
                            manager.chipType = ChipType.AB1568_DUAL;
                        } else {
                            manager.chipType = ChipType.AB1568;
                        }
                        // these chips need the NVDM version to tell the V3 variants apart
                        newVersion = true;
                    } else {
                        // A name matched by none of the tests above becomes AB155x unless it
                        // starts with AB157 or AB159.
                        if (chipName.startsWith("AB157")) {
                            if (chipName.contains("DUAL_CHIP")) {
                                manager.chipType = ChipType.AB157x_DUAL;
                            } else {
                                manager.chipType = ChipType.AB157x;
                            }
                        } else if (chipName.startsWith("AB159")) {
                            manager.chipType = ChipType.AB159x;
                        } else {
                            manager.chipType = ChipType.AB155x;
                        }
                    }
                }
                // Only the AB1565/AB1568 family reads the NVDM version first. nvdmVersionListener
                // then queues the same device-type request that the other chips get at once.
                if (newVersion) {
                    manager.getCommonControl();
                    DeviceRequest request = new DeviceRequest(
                            LorvevelSdkManager.FlowCommand.GET_NVDM_VERSION,
                            LorvevelMessageID.NVDM_VERSION,
                            nvdmVersionListener
                    );
                    manager.addFlow(request);
                } else {
                    manager.getCommonControl();
                    DeviceRequest request = new DeviceRequest(
                            LorvevelSdkManager.FlowCommand.GET_DEVICE_TYPE,
                            LorvevelMessageID.DEVICE_TYPE,
                            deviceTypeListener
                    );
                    manager.addFlow(request);
                }
                return;
            }
            // A failed chip-name read ends the handshake by reporting 1032 and dropping the link.
            notifyConnectionStatus(1032);
            disconnect();
        }

        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
        }
    };

    public final LorvevelDeviceListener twsStatusListener = new LorvevelDeviceListener() {
        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
        }

        @Override
        public void onRead(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
            if (lorvevelStatusCode == LorvevelStatusCode.STATUS_SUCCESS) {
                Boolean isTwsDisconnect = (Boolean) lorvevelBaseMsg.getMsgContent();
                // Written only on success; a failed read leaves isPartnerExisting as it was.
                manager.isPartnerExisting = isTwsDisconnect;
            }
        }
    };

    public final LorvevelDeviceListener deviceTypeListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg message) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                // chipName comes from chipNameListener earlier in this chain. A name containing
                // SPEAKER wins over DONGLE, and either one overrides the reported type; only
                // otherwise is the message content cast to DeviceType.
                if (manager.chipName.toUpperCase().contains("SPEAKER")) {
                    manager.deviceType = DeviceType.SPEAKER;
                } else if (manager.chipName.toUpperCase().contains("DONGLE")) {
                    manager.deviceType = DeviceType.DONGLE;
                } else {
                    manager.deviceType = (DeviceType) message.getMsgContent();
                }
                logger.d("LorvevelConnector", String.format("variable = ChipType = %s; DeviceType = %s", manager.chipType.getName(), manager.deviceType.getName()));
                // Earbuds on BLE or LEA must pass the role check before the chip counts as
                // initialised; every other combination finishes here.
                if ((device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE)
                        && manager.deviceType == DeviceType.EARBUDS) {
                    manager.getCommonControl();
                    DeviceRequest request = new DeviceRequest(
                            LorvevelSdkManager.FlowCommand.GET_DEVICE_ROLE,
                            LorvevelMessageID.DEVICE_ROLE,
                            roleListener
                    );
                    manager.addFlow(request);
                } else {
                    // isChipInitialized is set and 1012 reported before the follow-up reads are
                    // issued; roleListener repeats the same finishing steps.
                    manager.isChipInitialized = true;
                    notifyConnectionStatus(1012);
                    if (manager.getDeviceControl() != null) {
                        // The listed chip types fall through into default, whose break ends the
                        // switch, so they get the audio-capability read and all others skip it.
                        // The TWS status read below runs for every chip type whenever a device
                        // control exists.
                        switch (manager.chipType) {
                            case AB157x:
                            case AB1565_DUAL_V3:
                            case AB1568_V3:
                            case AB1568_DUAL_V3:
                            case AB158x:
                            case AB158x_DUAL:
                                manager.getDeviceControl().getAudioFeatureCapability(null);
                            default:
                                break;
                        }
                        manager.getDeviceControl().getTwsConnectStatus(twsStatusListener);
                    }
                }
                return;
            }
            notifyConnectionStatus(1032);
            disconnect();
        }

        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
        }
    };

    public final LorvevelDeviceListener roleListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg message) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                byte role = (byte) message.getMsgContent();
                logger.d("LorvevelConnector", String.format("variable = Role (%d)", role));
                // Only a role byte of 64 completes the handshake. Any other role, or a failed
                // read, reports 1033 and disconnects.
                if (role == 64) {
                    manager.isChipInitialized = true;
                    notifyConnectionStatus(1012);
                    if (manager.getDeviceControl() != null) {
                        switch (manager.chipType) {
                            case AB157x:
                            case AB1565_DUAL_V3:
                            case AB1568_V3:
                            case AB1568_DUAL_V3:
                            case AB158x:
                            case AB158x_DUAL:
                                manager.getDeviceControl().getAudioFeatureCapability(null);
                            default:
                                break;
                        }
                        manager.getDeviceControl().getTwsConnectStatus(twsStatusListener);
                    }
                } else {
                    notifyConnectionStatus(1033);
                    disconnect();
                }
            } else {
                notifyConnectionStatus(1033);
                disconnect();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
        }
    };

    /**
     * Used by checkDeviceRole and onHostError. An accepted role of 64 changes nothing, while a
     * different role or a failed read reports 1033 and disconnects.
     */
    public final LorvevelDeviceListener roleCheckListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg message) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                byte role = (byte) message.getMsgContent();
                logger.d("LorvevelConnector", String.format("variable = Role (%d)", role));
                if (role != 64) {
                    notifyConnectionStatus(1033);
                    disconnect();
                }
            } else {
                notifyConnectionStatus(1033);
                disconnect();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
        }
    };

    public final LorvevelDeviceListener nvdmVersionListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg message) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                byte nvdmVersion = (byte) message.getMsgContent();
                logger.d("LorvevelConnector", String.format("variable = NvdmVersion: %s", nvdmVersion));
                // The byte is signed, so values above 127 read as negative and never count as
                // newer. A version above 1 promotes the three types that asked for it to their V3
                // variants. For example, AB1568_DUAL with version 2 becomes AB1568_DUAL_V3, and
                // version 1 leaves it unchanged.
                if (nvdmVersion > 1) {
                    if (manager.chipType == ChipType.AB1568) {
                        manager.chipType = ChipType.AB1568_V3;
                    } else if (manager.chipType == ChipType.AB1565_DUAL) {
                        manager.chipType = ChipType.AB1565_DUAL_V3;
                    } else if (manager.chipType == ChipType.AB1568_DUAL) {
                        manager.chipType = ChipType.AB1568_DUAL_V3;
                    }
                }
                // The device-type request is queued after any successful read, whatever the
                // version, while a failed read reports 1032 and disconnects.
                manager.getCommonControl();
                DeviceRequest request = new DeviceRequest(
                        LorvevelSdkManager.FlowCommand.GET_DEVICE_TYPE,
                        LorvevelMessageID.DEVICE_TYPE,
                        deviceTypeListener
                );
                manager.addFlow(request);
            } else {
                notifyConnectionStatus(1032);
                disconnect();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
        }
    };

}
