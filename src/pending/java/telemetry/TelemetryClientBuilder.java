/*
 * Factory that the ClientApi uses to create the connection. It builds a TelemetryService from the
 * framework's context, looper, settings and listeners, and casts the generic options to
 * TelemetryOptions.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import api.ClientApi;

import common.ClientSettings;
import common.TelemetryOptions;

import services.ConnectedListener;
import services.FailedListener;

public final class TelemetryClientBuilder extends ClientApi.ClientBuilder {
	@Override
	public final ClientApi.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, ClientApi.Options options, ConnectedListener connectedListener, FailedListener failedListener) {
		return new TelemetryService(context, looper, clientSettings, (TelemetryOptions) options, connectedListener, failedListener);
	}
}
