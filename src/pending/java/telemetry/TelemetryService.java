/*
 * Connection to the client telemetry service. It supplies the start action, the binder descriptor,
 * the minimum service version and the offered features. createServiceInterface turns the bound
 * IBinder into a ClientTelemetryStub. getServiceRequestExtras forwards the api name from the
 * TelemetryOptions given by the builder.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import common.ClientSettings;
import common.ServiceClient;
import common.TelemetryOptions;

import core.ApiFeature;

import features.TelemetryFeatures;

import services.ConnectedListener;
import services.FailedListener;

public final class TelemetryService extends ServiceClient {
	public final TelemetryOptions clientOptions;

	public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions clientOptions, ConnectedListener connectedListener, FailedListener failedListener) {
		super(context, looper, 270, clientSettings, connectedListener, failedListener);
		this.clientOptions = clientOptions;
	}

	@Override
	public final int getMinimumServiceVersion() {
		return 203400000;
	}

	@Override
	public final IInterface createServiceInterface(IBinder service) {
		ClientTelemetryStub stub;
		if (service == null) {
			stub = null;
		} else {
			IInterface local = service.queryLocalInterface(getServiceDescriptor());
			// queryLocalInterface returns the implementation when the binder lives in this
			// process. Otherwise a new stub wraps the binder, and a null binder yields a null
			// interface.
			stub = local instanceof ClientTelemetryStub ? (ClientTelemetryStub) local : new ClientTelemetryStub(service);
		}
		return stub;
	}

	@Override
	public final ApiFeature[] getApiFeatures() {
		return TelemetryFeatures.allFeatures;
	}

	@Override
	public final Bundle getServiceRequestExtras() {
		TelemetryOptions options = clientOptions;
		options.getClass();
		Bundle bundle = new Bundle();
		String apiName = options.apiName;
		// The api entry is added only when an api name is set, so otherwise an empty bundle is
		// sent.
		if (apiName != null) {
			bundle.putString("api", apiName);
		}
		return bundle;
	}

	@Override
	public final String getServiceDescriptor() {
		return "com.google.android.gms.common.internal.service.IClientTelemetryService";
	}

	@Override
	public final String getStartServiceAction() {
		return "com.google.android.gms.common.telemetry.service.START";
	}

	@Override
	public final boolean usesDynamicLookup() {
		return true;
	}
}
