/*
 * Worker for GAIA versions 1 and 2. When onStatus reports one of those versions, it creates and
 * starts a V1V2Handler on the link; for any other version it stops itself. Incoming bytes are
 * wrapped as a V1V2Packet and passed to the handler, and UPGRADE and BASIC commands are routed to
 * it.
 */
package app.vendor;

import android.util.Log;

import app.network.ObjectBridge;

import gaia.request.CommandRequest;

import gaia.legacy.V1V2Handler;

import protocol.V1V2Packet;

import gaia.plugin.GaiaPlugin;
import gaia.plugin.Worker;

import transport.TransportBinding;

/**
 * Worker implementation for GAIA Version 1 and 2.
 */
public final class V1V2Vendor extends Worker implements Vendor {
    public final ObjectBridge listener;
    public V1V2Handler handler = null;

    public V1V2Vendor(TransportBinding binding, ObjectBridge listener) {
        super(10, binding);
        this.listener = listener;
    }

    @Override
    public void onStatus(int gaiaVersion) {
        if (gaiaVersion == 1 || gaiaVersion == 2) {
            handler = new V1V2Handler(link, listener);
            handler.start();
        } else {
            Log.i("V1V2Vendor", "[onStarted] stopping V1V2Vendor, gaiaVersion=" + gaiaVersion);
            // No handler exists in this branch, so onData drops packets and selectChannel returns
            // null.
            stopOnce();
        }
    }

    @Override
    public void onData(byte[] data) {
        V1V2Packet vp = new V1V2Packet(data);
        if (handler != null) handler.onReceivePacket(vp);
    }

    @Override
    public void onStopped() {
        if (handler != null) {
            handler.stop();
            handler = null;
        }
    }

    @Override
    public GaiaPlugin selectChannel(CommandRequest command) {
        // Returns null for any other command, and also for these two before onStatus creates a
        // handler or after the handler is stopped.
        return (command.equals(CommandRequest.UPGRADE) ||
                command.equals(CommandRequest.BASIC)) ? handler : null;
    }

    @Override
    public void release() {
        if (handler != null) {
            handler.stop();
            handler = null;
        }
    }
}
