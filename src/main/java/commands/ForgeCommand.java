package commands;

import android.content.Context;

import deviceinfo.DeviceInfoType;
import feature.FeatureHandler;
import feature.FeatureHandlerGroup;
import gaia.RequestManager;
import model.ButtonAction;
import packets.ActionRequest;
import request.Request;

/**
 * A command of the earbuds' vendor feature (written for the build; its numbers are the build's
 * own): sent through the feature handler of the connection, the group that App keeps for the
 * earbuds (App.forgeConnection, whose app.channel.events.ChannelEventHandler is vendor 257,
 * feature 1). GET (command 0, the type byte of a deviceinfo.DeviceInfoType) reads a value; SET
 * (command 2, a type byte and the new bytes) writes one. The earbuds answer both with a type byte
 * and the value it now holds (a timer write, TIMER_VALUE with 2 bytes of seconds or TIMER_CONTROL
 * with 1 to start and 0 to stop, with the TIMER_STATUS). The handler dispatches the answer to the
 * deviceinfo.ButtonListener subscribers, and a refusal, a failed send or a missing answer to their
 * onFailure.
 */
public class ForgeCommand extends Request<Void, Void, ButtonAction> {
    public static final int GET = 0;
    public static final int SET = 2;
    public static final int TIMER_VALUE = 7;
    public static final int TIMER_CONTROL = 8;

    public final FeatureHandlerGroup<?> connection;
    private final int id;
    private final byte[] payload;

    /** Reads the value. */
    public ForgeCommand(FeatureHandlerGroup<?> connection, DeviceInfoType info) {
        this(connection, GET, new byte[] { (byte) info.id });
    }

    /** Sends the command (GET or SET) with the payload. */
    protected ForgeCommand(FeatureHandlerGroup<?> connection, int id, byte[] payload) {
        this.connection = connection;
        this.id = id;
        this.payload = payload;
    }

    /** The payload that names the type, then the value. */
    protected static byte[] typed(int type, byte[] value) {
        byte[] payload = new byte[value.length + 1];
        payload[0] = (byte) type;
        System.arraycopy(value, 0, payload, 1, value.length);
        return payload;
    }

    @Override
    public void run(RequestManager manager, Context context) {
        for (Object plugin : connection.plugins.values()) {
            FeatureHandler handler = (FeatureHandler) plugin;
            handler.send(new ActionRequest(handler.vendor, handler.feature, id, payload));
        }
    }
}
