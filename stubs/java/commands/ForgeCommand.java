package commands;

import android.content.Context;

import deviceinfo.ButtonListener;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;
import feature.FeatureId;
import gaia.RequestManager;
import model.ButtonAction;
import request.Request;

/**
 * Stand-in for the requests of the earbuds' vendor feature (GAIA v3 feature 100). Each value of
 * DeviceInfoType is read with its id and an empty payload, and written with its id and the new
 * bytes; the timer is set with TIMER_VALUE (2 bytes, seconds) and started (1) or stopped (0) with
 * TIMER_CONTROL. A value read, or read back after a write, goes to the deviceinfo.ButtonListener
 * subscribers; a refusal or a send failure goes to their onFailure. The connection is the feature
 * handler group that App keeps for the earbuds (App.forgeConnection).
 */
public class ForgeCommand extends Request<Void, Void, ButtonAction> {
    public static final int FEATURE = 100;
    public static final int TIMER_VALUE = 7;
    public static final int TIMER_CONTROL = 8;

    public final FeatureHandlerGroup<?> connection;
    private final int id;
    private final byte[] payload;
    private final DeviceInfoType readBack;
    private boolean reading;

    /** Reads the value. */
    protected ForgeCommand(FeatureHandlerGroup<?> connection, DeviceInfoType info) {
        this(connection, info.id, new byte[0], info);
    }

    /** Writes the payload under id, then reads readBack when it is given. */
    protected ForgeCommand(FeatureHandlerGroup<?> connection, int id, byte[] payload, DeviceInfoType readBack) {
        this.connection = connection;
        this.id = id;
        this.payload = payload;
        this.readBack = readBack;
        this.reading = payload.length == 0;
    }

    @Override
    public void run(RequestManager manager, Context context) {
        manager.send(this, FEATURE, id, payload);
    }

    @Override
    public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
        if (readBack == null)
            return;
        if (!reading) {
            reading = true;
            manager.send(this, FEATURE, readBack.id, new byte[0]);
            return;
        }
        manager.publications.publish(FeatureId.FORGE, ButtonListener.class,
                listener -> listener.onDataReceived(readBack, payload));
    }

    @Override
    public void onError(RequestManager manager, int feature, int id, int reason) {
        ButtonAction action = reason == RequestManager.NOT_SENT ? ButtonAction.SENDING_FAILED : ButtonAction.NOT_SUPPORTED;
        manager.publications.publish(FeatureId.FORGE, ButtonListener.class, listener -> listener.onFailure(action));
    }
}
