/*
 * Sends TelemetryData to a bound telemetry service through the ServiceApi framework. A static
 * ClientApi named ClientTelemetry.API pairs a TelemetryClientBuilder with a client key, so the
 * framework can create the connection. sendTelemetry wraps the request in a task call that
 * requires the telemetry feature, does not auto-resolve, and submits it through execute.
 */
package telemetry;

import android.content.Context;

import api.ClientApi;
import api.ServiceApi;

import app.network.ObjectBridge;

import common.TelemetryData;
import common.TelemetryOptions;

import core.ApiFeature;

import features.TelemetryFeatures;

import services.TaskApiCall;

import tasks.PendingTask;

public final class TelemetryClient extends ServiceApi {
	public static final ClientApi API;

	static {
		ClientApi.ClientKey clientKey = new ClientApi.ClientKey<>();
		TelemetryClientBuilder factory = new TelemetryClientBuilder();
		API = new ClientApi<>("ClientTelemetry.API", factory, clientKey);
	}

	public TelemetryClient(Context context, TelemetryOptions options) {
		super(context, API, options, ServiceApi.Settings.DEFAULT);
	}

	public final PendingTask sendTelemetry(TelemetryData request) {
		TaskApiCall.Builder builder = new TaskApiCall.Builder<>();
		builder.features = new ApiFeature[]{TelemetryFeatures.telemetryFeature};
		builder.autoResolve = false;
		builder.executor = new ObjectBridge(10, request);
		return execute(2, builder.build());
	}
}
