package commands;

import android.content.Context;

import gaia.RequestManager;
import request.Request;

/**
 * Stand-in for the GAIA client library's request that ends the link to the earbuds (after a
 * firmware update, when they restart).
 */
public final class DisconnectRequest extends Request<Void, Void, Void> {
    @Override
    public void run(RequestManager manager, Context context) {
        manager.disconnect();
    }
}
