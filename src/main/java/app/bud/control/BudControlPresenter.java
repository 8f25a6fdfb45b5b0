/*
 * Connects one BudConnection to one row of the device list and to what the app stores about that
 * device. The constructor registers the presenter as the connection's listener. From then on,
 * connect, ready and property events queue requests and writes on the connection. Property events
 * also save the name and sidetone setting through DeviceStore, send firmware details in a
 * background task, and refresh the row through the listener fields. A sidetone value saved in
 * onPropertyChanged is read back and applied again by syncSettings on a later sync.
 */
package app.bud.control;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;

import app.file.AppUtils;
import app.file.ContextAsyncTask;
import app.devices.DeviceStore;
import devicelist.BaseItem;
import app.model.DeviceRegisterRequest;
import app.model2.DeviceSettings;
import app.model2.UserProfile;
import bluetooth.BudConnection;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.SelectBudActivity;
import com.dorrotia.controlapp.api.ApiClient;

import java.util.Hashtable;

public final class BudControlPresenter extends BaseItem implements BudConnection.BudListener
{
	public final BudConnection         device;
	public final Context               context;
	/**
	 * The listener fields stay null until a view sets them. Each use copies the field to a local,
	 * checks it for null and casts it to PresenterCallback to reach the EarphoneViewHolder.
	 */
	public       StateListener         stateListener;
	public       GattListener          gattListener;
	public       ViewListener          viewListener;
	public       boolean               active;

	public BudControlPresenter(BudConnection device, SelectBudActivity context)
	{
		this.device = device;
		this.context = context;
		// Registering here means the connection's events reach this presenter as soon as it
		// exists.
		device.addListener(this);
	}

	@Override
	public void onUpdated()
	{
	}

	@Override
	public void onConnected2()
	{
		ViewListener viewListener = this.viewListener;
		if (viewListener != null)
		{
			// The view listener carries the owning view holder
			EarphoneViewHolder owner = ((PresenterCallback) viewListener).owner;
			owner.animateStateChange();
		}

		// Info is requested only in state 2, the state getStatusText labels connected.
		if (device.connectionState == 2)
		{
			device.requestInfo();
		}
	}

	@Override
	public void onDisconnected2()
	{
		// Syncing after the values were dropped queues writes on the connection.
		syncSettings();
	}

	@Override
	public void disconnect()
	{
		BluetoothGatt gatt = device.gatt;
		// With no open GATT handle nothing happens and the state stays as it is; otherwise the
		// state becomes 3, which getStatusText labels disconnecting.
		if (gatt != null)
		{
			gatt.disconnect();
			device.setConnectionState(3);
		}
	}

	@Override
	public String getAddress()
	{
		return device.getAddress();
	}

	@Override
	public boolean isConnected()
	{
		return device.connectionState == 2;
	}

	@Override
	public void onReady()
	{
		// Settings are synced only while connected, but the state listener is told of every ready
		// event.
		if (device.connectionState == 2)
		{
			syncSettings();
		}

		StateListener stateListener = this.stateListener;
		if (stateListener != null)
		{
			((PresenterCallback) stateListener).owner.animateStateChange();
		}
	}

	public int getBatteryLevel(int type)
	{
		// type indexes the battery array directly, so a value outside its range throws.
		return device.batteryLevels[type];
	}

	public String getStatusText()
	{
		// Any state other than 0 to 3 returns null, so callers must handle a missing label.
		switch (device.connectionState)
		{
			case 0:
				return device.context.getResources().getString(R.string.disconnected);
			case 1:
				return device.context.getResources().getString(R.string.connecting);
			case 2:
				return device.context.getResources().getString(R.string.connected);
			case 3:
				return device.context.getResources().getString(R.string.disconnecting);
			default:
				return null;
		}
	}

	public boolean isFeatureEnabled(int type)
	{
		return device.flags[type];
	}

	public void syncSettings()
	{
		// Sends the version request, two fixed writes and the info request, in that order, before
		// restoring sidetone.
		device.requestVersion();
		device.enqueueWrite(AppUtils.intsToBytes(0, 2, 0));
		device.enqueueWrite(AppUtils.intsToBytes(0, 1, 0));
		device.requestInfo();

		DeviceStore deviceStore = new DeviceStore(context);
		String address = device.getAddressString();
		// Settings are looked up by the address string, the same key onPropertyChanged saves
		// under.
		DeviceSettings deviceSettings = deviceStore.loadDevices()
		                                           .get(address);

		// If there is no saved entry or no saved value, a fixed default command is sent; a saved
		// true or false is applied again through setSidetoneOnOff.
		Boolean sidetoneOn = deviceSettings == null ? null : deviceSettings.isSidetoneOn();

		if (sidetoneOn == null)
		{
			device.enqueueWrite(AppUtils.intsToBytes(1, 64, 0));
		}
		else
		{
			device.setSidetoneOnOff(sidetoneOn);
		}
	}

	@Override
	public void onPropertyChanged(BudConnection.BudProperty property)
	{
		if (property == BudConnection.BudProperty.DisplayName)
		{
			new DeviceStore(context).setDeviceName(device.getAddressString(), device.name);
		}
		if (property == BudConnection.BudProperty.FirmwareVersions)
		{
			UserProfile user = null;
			try
			{
				SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
				// If the stored profile can't be parsed, or has no email, the device address
				// becomes the user id.
				String data = sharedPreferences.getString("user", null);
				user = new Gson().fromJson(data, UserProfile.class);
			}
			catch (JsonSyntaxException ignored)
			{
			}

			String userId = null;
			if (user != null && user.getEmail() != null)
			{
				userId = user.getEmail();
			}
			else
			{
				userId = device.getAddress();
			}

			String country = AppUtils.getCountryCode(context);
			String productName = context.getString(R.string.device_name_aero_tws);
			String deviceId = device.getAddress();

			DeviceRegisterRequest.FirmwareVersion firmwareVersions = new DeviceRegisterRequest.FirmwareVersion();
			// Left takes page 0 and right takes page 1, each only if that page was received; a
			// side without its page keeps the default field value.
			if (device.hasPage(0))
			{
				firmwareVersions.left = AppUtils.formatVersion(device.pages[0]);
			}
			if (device.hasPage(1))
			{
				firmwareVersions.right = AppUtils.formatVersion(device.pages[1]);
			}

			DeviceRegisterRequest request = new DeviceRegisterRequest(userId, country, productName, deviceId, firmwareVersions);
			// The request is sent from the task's doInBackground instead of this listener method.
			new SettingsUploadTask(context).execute(new DeviceRegisterRequest[]{request});
		}
		if (property == BudConnection.BudProperty.SidetoneOnOff)
		{
			DeviceStore deviceStore = new DeviceStore(context);
			String address = device.getAddressString();
			boolean sidetoneOn = device.sidetoneOn;
			// The whole table is loaded, the entry for this address is changed, and the same table
			// is saved back.
			Hashtable<String, DeviceSettings> devices = deviceStore.loadDevices();
			DeviceSettings deviceSettings = DeviceSettings.getOrCreate(address, devices);
			deviceSettings.setSidetoneOn(sidetoneOn);
			deviceStore.saveDevices(devices);
		}

		// Every property change, including ones not handled above, rebinds the owning view holder.
		GattListener gattListener = this.gattListener;
		if (gattListener != null)
		{
			((PresenterCallback) gattListener).owner.bindDevice();
		}
	}

	public interface StateListener
	{
	}

	public interface GattListener
	{
	}

	public interface ViewListener
	{
	}

	/**
	 * Receives a DeviceRegisterRequest array as its params and sends only its first element.
	 */
	public static final class SettingsUploadTask extends ContextAsyncTask
	{
		public SettingsUploadTask(Context context)
		{
			super(context, null);
		}

		@Override
		public Object doInBackground(Object[] params)
		{
			DeviceRegisterRequest[] requests = (DeviceRegisterRequest[]) params;
			Context context = getContext2();
			// If the context is no longer available, the request is dropped without being sent.
			if (context != null)
			{
				DeviceRegisterRequest request = requests[0];
				ApiClient apiClient = new ApiClient(new DeviceStore(context));
				apiClient.getProductInfo(request);
			}
			return null;
		}
	}
}
