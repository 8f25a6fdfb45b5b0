/*
 * Keeps a user profile and a table of device settings as Gson JSON strings in the private "data"
 * SharedPreferences file. Devices are written as a JSON array of the table's values and rebuilt on
 * load into a Hashtable keyed by each device's getKey(). Every device setter reloads the whole
 * table, changes one entry found through DeviceSettings.getOrCreate, and writes the whole table
 * back, so nothing is cached between calls. Malformed stored JSON loads as a null user or an empty
 * table.
 */
package app.devices;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.model2.DeviceSettings;
import app.model2.UserProfile;

public final class DeviceStore
{
   public final Context context;

   public DeviceStore(Context context) {
      this.context = context;
   }

   /**
    * Every reader and writer goes through this method, so they all share one preference file.
    */
   public final SharedPreferences getPreferences() {
      return context.getSharedPreferences("data", Context.MODE_PRIVATE);
   }

   public final void clearSoundConfig() {
      final var prefs = getPreferences();
      final var editor = prefs.edit();
      editor.remove("sound_config");
      editor.apply();
   }

   /**
    * Drops the token and key entries along with the profile in one edit, though this class itself
    * writes only "user".
    */
   public final void clearUser() {
      final var prefs = getPreferences();
      final var editor = prefs.edit();
      editor.remove("user");
      editor.remove("user_token");
      editor.remove("user_key");
      editor.apply();
   }

   public final void saveUser(UserProfile user) {
      final var prefs = getPreferences();
      final var editor = prefs.edit();
      editor.putString("user", new Gson().toJson(user));
      editor.apply();
   }

   /**
    * Returns null both when nothing is stored, since Gson returns null for null input, and when
    * the JSON fails to parse.
    */
   public final UserProfile loadUser() {
      try {
         final var json = getPreferences().getString("user", null);
         return new Gson().fromJson(json, UserProfile.class);
      } catch (JsonSyntaxException ex) {
         return null;
      }
   }

   public final void saveDevices(Hashtable<String, DeviceSettings> devices) {
      final var prefs = getPreferences();
      final var editor = prefs.edit();
      // Map keys are not saved; loadDevices rebuilds them from getKey(), so lookups by address
      // only work if a device's key equals that address.
      editor.putString("devices", new Gson().toJson(new ArrayList<>(devices.values())));
      editor.apply();
   }

   public final Hashtable<String, DeviceSettings> loadDevices() {
      try {
         final var json = getPreferences().getString("devices", null);
         final var devices = new Gson().<List<DeviceSettings>>fromJson(json, new DeviceListToken().getType());
         final var hash = new Hashtable<String, DeviceSettings>();
         // The list is null when no "devices" entry exists yet, which yields an empty table; with
         // duplicate keys, the later device wins.
         if (devices != null)
            for (final DeviceSettings device : devices) {
               hash.put(device.getKey(), device);
            }
         return hash;
      } catch (JsonSyntaxException ex) {
         return new Hashtable<>();
      }
   }

   public final String getDeviceName(String address) {
      final var device = loadDevices().get(address);
      return device == null ? null : device.getDisplayName();
   }

   public final void setDeviceName(String address, String name) {
      final var devices = loadDevices();
      final var device = DeviceSettings.getOrCreate(address, devices);
      device.setDisplayName(name);
      saveDevices(devices);
   }

   public final DeviceSettings.FirmwareInfo getDeviceState(String address) {
      final var device = loadDevices().get(address);
      return device == null ? null : device.getFirmware();
   }

   public final void setDeviceState(String address, DeviceSettings.FirmwareInfo state) {
      final var devices = loadDevices();
      final var device = DeviceSettings.getOrCreate(address, devices);
      device.setFirmware(state);
      saveDevices(devices);
   }

   /**
    * Returns the first device flagged current in Hashtable iteration order, or null if none is
    * flagged.
    */
   public final String getActiveDeviceAddress() {
      for (final var device : loadDevices().values())
         if (device.isCurrent())
            return device.getKey();
      return null;
   }

   /**
    * Clearing every flag first means that only the chosen address is left current, and a null
    * address leaves no device current.
    */
   public final void setActiveDevice(String address) {
      final var devices = loadDevices();
      // reset the current flag on all
      for (final var device : devices.values())
         device.setCurrent(false);
      // mark the selected device as current
      if (address != null) {
         final var device = DeviceSettings.getOrCreate(address, devices);
         device.setCurrent(true);
      }
      // save device state
      saveDevices(devices);
   }
}
