/*
 * Carries the generic List<DeviceSettings> type so Gson can deserialize the stored device list.
 */
package app.devices;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model2.DeviceSettings;

public final class DeviceListToken extends TypeToken<List<DeviceSettings>> {
}
