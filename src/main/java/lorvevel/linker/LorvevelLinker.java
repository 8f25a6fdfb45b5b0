package lorvevel.linker;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.liblogger.LorvevelLoggerMgr;

import app.host.AbstractHost;
import app.host.GeneralHost;
import app.host.HostStateListener;

import connection.ConnectionParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LorvevelLinker {

    private static final String TAG = "LorvevelLinker";

    public final LorvevelLogger logger;

    public final Context context;
    
    public BluetoothManager bluetoothManager;
    
    public BluetoothAdapter bluetoothAdapter;

    public BluetoothLeAudio leAudio = null;

    public final Object connectLock = new Object();
    
    public final HashMap<String, AbstractHost> mNameHostMap;

    public LorvevelLinker(Context context) {
        logger = LorvevelLogger.getInstance();
        String version = "5.3.0.3";
        logger.d(TAG, "variable = Ver:" + version);
        this.context = context;

        mNameHostMap = new HashMap<>();
    }
    public final class ProfileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profileType, BluetoothProfile proxy) {
            switch (profileType) {
                case BluetoothProfile.LE_AUDIO:

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    leAudio = (BluetoothLeAudio) proxy;
                    List<BluetoothDevice> devices = leAudio.getConnectedDevices();
                    for(int ix=0, count=devices.size();ix<count;ix++){
                        logger.d(TAG, "" + devices.get(ix).getAddress());
                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.LE_AUDIO) {
                leAudio = null;
            }
        }
    }

    /**
     * Connect Bluetooth device
     *
     * @param connectionParams Configure parameters for Bluetooth connection.
     * @param stateListenerMap Listeners for Bluetooth connection state.
     * @return {@link GeneralHost} instance for the device. Or {@code null}
     * if there is an error or the device is already connected.
     */
    public GeneralHost connect(ConnectionParams connectionParams,
                               HashMap<String, HostStateListener> stateListenerMap) {

        logger.d(TAG, "function = connect(), variable = bdAddr: " + connectionParams.address + "; linkType: " + connectionParams.connectionType);
        synchronized (this.connectLock) {
            // 1. check Bluetooth address is valid or not
            String btDeviceAddress = connectionParams.address;
            if (!BluetoothAdapter.checkBluetoothAddress(btDeviceAddress)) {
                logger.e(TAG, "error = not a valid Bluetooth address: " + btDeviceAddress);
                return null;
            }

            // 2. check Bluetooth function is supported or enabled
            if (this.bluetoothManager == null) {
                this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (this.bluetoothManager == null) {
                    logger.e(TAG, "error = cannot obtain BluetoothManager.");
                    return null;
                }
            }

            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            if (this.bluetoothAdapter == null) {
                logger.e(TAG, "error = cannot obtain a BluetoothAdapter.");
                return null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.leAudio == null) {
                ProfileListener profileListener = new ProfileListener();
                this.bluetoothAdapter.getProfileProxy(this.context, profileListener, BluetoothProfile.LE_AUDIO);
            }

            // 3. check device can be found or not
            BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(btDeviceAddress);
            if (remoteDevice == null) {
                logger.e(TAG, "error = device not found.");
                return null;
            }

            // 4. check the device is already connected by this application or not
            AbstractHost connectedHost = mNameHostMap.get(btDeviceAddress);

            if (connectedHost == null) {
                // 5. create a new instance of Host
                logger.d(TAG, "state = create a new host");
                connectedHost = new GeneralHost(this.context, connectionParams);
                this.mNameHostMap.put(btDeviceAddress, connectedHost);
                logger.d(TAG, "mNameHostMap cnt:" + this.mNameHostMap.entrySet().size());
            } else if (connectedHost.isConnected()) {
                logger.d(TAG, "state = device is already connected: " + btDeviceAddress);
                return null;
            }

            // 6. set HostStateListener before trying to connect
            for (Map.Entry<String, HostStateListener> entry : stateListenerMap.entrySet()) {
                connectedHost.addStateListener(entry.getKey(), entry.getValue());
            }

            // 7. trying to connect
            connectedHost.currentState = connectionParams;
            LorvevelLogger hostLogger = LorvevelLoggerMgr.getInstance().getLogger(connectionParams.address);
            connectedHost.logger = hostLogger;
            try {
                connectedHost.pingHandler.logger = connectedHost.logger;
                connectedHost.stateListeners.logger = connectedHost.logger;
                connectedHost.dataListeners.logger = connectedHost.logger;
            } catch (Exception e) {
                // the connection is attempted even if the loggers could not be set
            }
            connectedHost.isReady();

            // 8. mark device as enabled in Application layer
            mNameHostMap.get(btDeviceAddress).enabled = true;

            return (GeneralHost) connectedHost;

        }
    }

    /**
     * Disconnect Bluetooth device.
     *
     * @param bdAddr Bluetooth device address in format of "XX:XX:XX:XX:XX:XX"
     */
    public void disconnect(String bdAddr) {

        synchronized (this.connectLock) {

            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                logger.e(TAG, "error = not a valid Bluetooth address: " + bdAddr);
                return;
            }

            if (!mNameHostMap.containsKey(bdAddr)) {
                logger.e(TAG, "error = not a connected device: " + bdAddr);
                return;
            }

            this.mNameHostMap.get(bdAddr).enabled = false;
            mNameHostMap.get(bdAddr).closeBus();

        }

    }

    /**
     * Get the {@link AbstractHost} instance created for the specified
     * Bluetooth device address.
     *
     * @param bdAddr Bluetooth device address in format of "XX:XX:XX:XX:XX:XX"
     * @return The device's host instance. Or {@code null} if no host was
     * created for the address.
     */
    public AbstractHost getHost(String bdAddr) {
        return mNameHostMap.get(bdAddr);
    }

    /**
     * Check whether the host of a device is connected.
     *
     * @param bdAddr Bluetooth device address in format of "XX:XX:XX:XX:XX:XX"
     * @return {@code true} if the host is connected, {@code false} otherwise.
     */
    public boolean isConnected(String bdAddr) {

        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            logger.e(TAG, "error = not a valid Bluetooth address: " + bdAddr);
            return false;
        }

        if (!mNameHostMap.containsKey(bdAddr)) {
            logger.e(TAG, "error = not a connected device: " + bdAddr);
            return false;
        }

        return (this.mNameHostMap.get(bdAddr).isConnected());


    }
    
    

}
