package request;

import android.content.Context;

import gaia.RequestManager;

/**
 * Stand-in for the GAIA client library's request, which GaiaClient.requestManager executes. A request
 * sends GAIA v3 commands through the manager (RequestManager.send) and hears the earbuds' answer to
 * each: onResponse with the answer's payload, or onError with the earbuds' error reason (or -1 when
 * the command could not be sent). Both run on the link's thread.
 */
public abstract class Request<R, P, E> {
    public abstract void run(RequestManager manager, Context context);

    public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
    }

    public void onError(RequestManager manager, int feature, int id, int reason) {
    }
}
