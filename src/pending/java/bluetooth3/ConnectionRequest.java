/*
 * Turns the UUIDs a Bluetooth device advertises into a connection attempt. handleUuids maps each
 * UUID to a known UuidService, lets GaiaTransport pick a transport from that list and stores it on
 * the handler's ConnectionAttempt. It then finds or creates the single BluetoothConnection held by
 * the shared TransportManager and starts connecting. It reports the outcome back through the
 * attempt as onConnected, onConnecting or onFailed. The attempt's address and transport are
 * checked before anything is subscribed or created.
 */
package bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import device.ConnectionState;
import device.GaiaTransport;
import device.QtilConnectionState;
import device.QtilDevice;
import device.UuidService;

import gaia.GaiaClient;

import java.util.ArrayList;

import link.BluetoothConnection;
import link.ConnectionObserver;
import link.TransportManager;

import session.ConnectionAttempt;
import session.ConnectionHandler;

import util.ByteArrays;

public final class ConnectionRequest {

    /**
     * Carries no methods. The constructor only accepts a ConnectionHandler, which is why
     * handleUuids can cast listener back to that type.
     */
    public interface Listener {
    }

    public final Listener listener;
    public final BluetoothDevice device;
    public boolean connecting = false;

    public ConnectionRequest(final Context context, final ConnectionHandler listener, final String address) {
        this.listener = listener;

        final BluetoothAdapter adapter = ByteArrays.getAdapter(context);
        // Stays null when the context yields no Bluetooth adapter.
        this.device = adapter != null ? ByteArrays.getDevice(adapter, address) : null;
    }


    /**
     * uuids must be non-null; UUIDs with no matching UuidService are dropped, so an empty or
     * all-unknown array leads to whatever transport GaiaTransport returns for an empty list.
     */
    public final void handleUuids(final ParcelUuid[] uuids) {
        final ArrayList<UuidService> list = new ArrayList<>();
        for (final ParcelUuid uuid : uuids) {
            final UuidService service = UuidService.getUUIDService(uuid.getUuid());
            if (service != null) {
                list.add(service);
            }
        }

        final ConnectionHandler client = (ConnectionHandler) this.listener;
        // list given to transport
        final GaiaTransport transport = GaiaTransport.getGaiaTransport(list);

        // set transport on the connection
        client.attempt.transport = transport;

        final String adress = client.attempt.address;

        // stop here if we have no device and/or transport
        if (adress == null) {
            Log.w("ConnectionRequest", "[run] device address is null");
            client.attempt.onFailed(QtilConnectionState.DEVICE_NOT_FOUND);
            return;
        } else if (transport == null) {
            Log.w("ConnectionRequest", "[run] transport is null");
            client.attempt.onFailed(QtilConnectionState.NO_TRANSPORT_FOUND);
            return;
        }

        // subscribe to connection updates
        GaiaClient.getPublisher().subscribe(client.attempt.stateListener);

        final TransportManager manager = GaiaClient.getTransportService().manager;

        final QtilDevice device = new QtilDevice(adress, transport);

        // same is true only when a connection already exists and its device equals the new
        // QtilDevice built from this address and transport.
        boolean same = false;
        BluetoothConnection connection = manager.connection;
        if (connection != null) {
            same = device.equals(connection.device);
        }

        boolean connected = false;
        connection = manager.connection;
        if (connection != null) {
            // State is read under the connection's own monitor.
            synchronized (connection) {
                connected = connection.state == ConnectionState.CONNECTED;
            }
        }

        QtilConnectionState state;

        // A live link to another device or transport is refused without replacing
        // manager.connection.
        if (connected && !same) {
            Log.w("TransportManager", "[connect] already connected to a different device or through a different transport: call disconnect() first.");
            state = QtilConnectionState.INCORRECT_STATE;
        } else {
            final BluetoothConnection con;

            // An existing connection is reused only for the same device; otherwise, including an
            // idle connection to another device, a new one replaces it on the manager.
            if (manager.connection != null && same) {
                con = manager.connection;
            } else {
                // create a client for this device and transport
                con = new BluetoothConnection(
                        device,
                        transport.getStreamAnalyser(),
                        new ConnectionObserver(manager, device));
                manager.connection = con;
            }

            final QtilDevice target = con.device;
            final ConnectionState current;
            synchronized (con) {
                current = con.state;
            }

            // Connecting again on a live link is not an error; it is reported below as success.
            if (current == ConnectionState.CONNECTED) {
                Log.w("RfcommClient", "[connect] Client is already connected.");
                state = QtilConnectionState.ALREADY_CONNECTED;
            } else {
                final BluetoothAdapter adapter = ByteArrays.getAdapter(client.context);
                if (adapter == null) {
                    Log.w("RfcommClient", "[connect] BluetoothAdapter is null.");
                    state = QtilConnectionState.NO_BLUETOOTH;
                } else {
                    // The device is looked up again from the target's address on a freshly
                    // obtained adapter.
                    state = con.connect(adapter, ByteArrays.getDevice(adapter, target.address));
                }
            }
        }

        // The result is mapped to a callback: ALREADY_CONNECTED calls onConnected, IN_PROGRESS
        // calls onConnecting, and any other state, for example NO_BLUETOOTH, is passed to
        // onFailed.
        if (state == QtilConnectionState.ALREADY_CONNECTED) {
            final ConnectionAttempt connection2 = ((ConnectionHandler) this.listener).attempt;
            connection2.onConnected();
        } else if (state != QtilConnectionState.IN_PROGRESS) {
            final ConnectionAttempt connection2 = ((ConnectionHandler) this.listener).attempt;
            connection2.onFailed(state);
        } else {
            final ConnectionAttempt connection2 = ((ConnectionHandler) this.listener).attempt;
            connection2.onConnecting();
        }
    }
}
