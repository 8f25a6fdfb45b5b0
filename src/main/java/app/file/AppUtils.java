/*
 * Static helpers used across the app: byte and hex conversion, version parsing and comparison,
 * locale checks, dialogs, the keyboard and audio focus. The update check is the one multi-step
 * flow. checkForUpdate reads a JSON UpdateState from the private "data" preferences under
 * "app_update". While its next-check time is still ahead, it compares the stored latest version
 * with the installed one and may launch UpdateAppActivity; otherwise it runs UpdateCheckTask,
 * which stores the server's version for a later call. The two audio-focus methods share one static
 * listener.
 */
package app.file;

import app.callback.MultiEventListener;
import app.listeners2.DialogClickListener;
import app.model.DeviceInfoResponse;
import app.model.EmptyRequest;
import app.model.FirmwareResponse;
import app.model2.DeviceSettings;
import app.model2.UpdateState;
import app.tasks.BaseActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.UpdateAppActivity;
import com.dorrotia.controlapp.api.ApiClient;
import com.dorrotia.controlapp.api.ApiResponse;

import java.util.Calendar;

import ui.dialogs.CupertinoDatePicker;

public final class AppUtils {

    /**
     * Uses Java's double-to-byte cast: the fraction is truncated toward zero and only the low 8
     * bits are kept, so 255.7 becomes -1, 300.0 becomes 44 and NaN becomes 0.
     */
    public static byte[] doublesToBytes(double[] a) {
        byte[] bytes = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            bytes[i] = (byte) a[i];
        }
        return bytes;
    }

    /**
     * Keeps only the low 8 bits of each int, so 200 becomes -56 and 256 becomes 0.
     */
    public static byte[] intsToBytes(int... a) {
        byte[] bytes = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            bytes[i] = (byte) a[i];
        }
        return bytes;
    }

    /**
     * Prints each byte as two lowercase hex digits separated by single spaces, with negative bytes
     * shown unsigned, so {1, -1} gives "01 ff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static void checkForUpdate(Context context) {
        UpdateState state;
        try {
            String json = context.getSharedPreferences("data", Context.MODE_PRIVATE)
                    .getString("app_update", null);
            // Gson returns null for a null string, which is the case when nothing has been stored
            // yet, so the null check below is needed.
            state = new Gson().fromJson(json, UpdateState.class);
            if (state == null) {
                state = UpdateState.create();
            }
        } catch (JsonSyntaxException e) {
            state = UpdateState.create();
        }
        // While the stored check time is still in the future, the cached latest version is used
        // and no request is made.
        if (state.getNextCheckTime() > System.currentTimeMillis()) {
            // check whether to start UpdateApp
            String savedLatestVersion = state.getLatestVersion();
            String currentVersion = null;
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                currentVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {}
            boolean shouldStart;
            if (savedLatestVersion != null && currentVersion != null) {
                String[] latestVersionArray = savedLatestVersion.split("\\.");
                String[] currentVersionArray = currentVersion.split("\\.");
                int result = 0;
                // Only the first two components are compared, and a missing or non-numeric one
                // counts as -1. For example, latest "2.1" against installed "2.0.5": 2 ties with
                // 2, then 1 > 0 gives result 1 and the update screen opens. "1.2.9" against
                // "1.2.3" ties on both and does not.
                for (int i = 0; i <= 1; i++) {
                    int a = latestVersionArray.length >= i + 1
                            ? toInt(latestVersionArray[i]) : -1;
                    int b = currentVersionArray.length >= i + 1
                            ? toInt(currentVersionArray[i]) : -1;
                    if (a > b) {
                        result = 1;
                        break;
                    } else if (a < b) {
                        // A higher installed component ends the loop with result 0, so a newer
                        // local build never opens the screen.
                        break;
                    }
                }
                shouldStart = result > 0;
            } else {
                shouldStart = false;
            }
            if (shouldStart) {
                Intent intent = new Intent(context, UpdateAppActivity.class);
                // NEW_TASK allows starting from a non-activity Context, and CLEAR_TASK removes the
                // task's existing activities so the update screen is left alone.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        } else {
            // The task only stores the fetched version, so any update screen opens on a later
            // call, not this one.
            new UpdateCheckTask(context).execute();
        }
    }

    /**
     * Returns -1, 0 or 1 by comparing numeric components left to right and padding the shorter
     * version with zeros, so "1.2" equals "1.2.0" and "1.10" beats "1.9". Unlike the loop in
     * checkForUpdate, every component counts.
     */
    public static int compareVersions(String a, String b) {
        int[] versionA = parseVersion(a);
        int[] versionB = parseVersion(b);
        int maxLength = Math.max(versionA.length, versionB.length);
        for (int i = 0; i < maxLength; i++) {
            int partA = i < versionA.length ? versionA[i] : 0;
            int partB = i < versionB.length ? versionB[i] : 0;
            if (partA < partB) {
                return -1;
            } else if (partA > partB) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Splits on literal dots, and any part that fails to parse becomes 0, so "1.x.3" gives [1, 0,
     * 3].
     */
    public static int[] parseVersion(String versionStr) {
        String[] parts = versionStr.split("\\.");
        int[] version = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                version[i] = Integer.parseInt(parts[i]);
            } catch (Exception e) {
                version[i] = 0;
            }
        }
        return version;
    }

    /**
     * The -1 for non-numeric text ranks such a component below any non-negative one in
     * checkForUpdate.
     */
    private static int toInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ==== begin helper classes ====

    public static final class UpdateCheckTask
            extends ContextAsyncTask<Void, Void, String> {

        /**
         * No callback is passed; the result is written to preferences in onPostExecute instead.
         */
        public UpdateCheckTask(Context context) {
            super(context, null);
        }

        /**
         * Runs before the request and moves the check time six hours (21,600,000 ms) ahead. This
         * way, checkForUpdate calls made while the request is in flight take the cached branch
         * instead of starting another task.
         */
        @Override
        public final void onPreExecute() {
            Context context = getContext2();
            if (context == null) {
                return;
            }
            UpdateState state;
            try {
                String json = context.getSharedPreferences("data", Context.MODE_PRIVATE)
                        .getString("app_update", null);
                state = new Gson().fromJson(json, UpdateState.class);
                if (state == null) {
                    state = UpdateState.create();
                }
            } catch (JsonSyntaxException e) {
                state = UpdateState.create();
            }
            state.setNextCheckTime(System.currentTimeMillis() + 6 * 3600000);
            SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            editor.putString("app_update", new Gson().toJson(state));
            editor.apply();
        }

        /**
         * Runs on the worker thread and returns the version string from a get_android_version GET,
         * which AsyncTask hands to onPostExecute.
         */
        @Override
        public final String doInBackground(Void... params) {
            getContext2();
            DeviceInfoResponse response = (DeviceInfoResponse) ApiClient.sendRequest(
                    DeviceInfoResponse.class, "get_android_version", new EmptyRequest(), "GET");
            return response.getAndroidVersion();
        }

        /**
         * Re-reads the stored state rather than reusing the one from onPreExecute. It then
         * restarts the six-hour window from completion and saves the fetched version for the next
         * checkForUpdate to compare.
         */
        @Override
        public final void onPostExecute(String latestVersion) {
            Context context = getContext2();
            if (context == null) {
                return;
            }
            UpdateState state;
            try {
                String json = context.getSharedPreferences("data", Context.MODE_PRIVATE)
                        .getString("app_update", null);
                state = new Gson().fromJson(json, UpdateState.class);
                if (state == null) {
                    state = UpdateState.create();
                }
            } catch (JsonSyntaxException e) {
                state = UpdateState.create();
            }
            state.setNextCheckTime(System.currentTimeMillis() + 6 * 3600000);
            state.setLatestVersion(latestVersion);
            SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            editor.putString("app_update", new Gson().toJson(state));
            editor.apply();
        }

    }

    public interface ErrorCodeProvider {
    }

    // ==== end helper classes ====

    public static String formatVersion(byte[] version) {
        // Needs at least three bytes and prints them signed, so {1, 2, 3} gives "1.2.3" and a byte
        // 0xFF would print as -1; later bytes are ignored.
        return version[0] + "." + version[1] + "." + version[2];
    }

    public static String getCountryCode(Context context) {
        // Reads the configuration's primary locale, so the result follows the device language
        // setting, such as "JP", rather than the network country.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Tries the store app through a market: URI and, if no activity handles it, opens the store's
     * web page instead.
     */
    public static void openAppStorePage(FragmentActivity activity) {
        String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static boolean isMalaysia(Context context) {
        return "MY".equals(AppUtils.getCountryCode(context));
    }

    public static boolean isJapan(Context context) {
        return "JP".equals(AppUtils.getCountryCode(context));
    }

    /**
     * True when the locale country is HK, MY or TW; the two following methods apply the same test.
     */
    public static boolean isHkOrMyOrTwLegacy(Context context) {
        return "HK".equals(AppUtils.getCountryCode(context))
                || AppUtils.isMalaysia(context)
                || "TW".equals(AppUtils.getCountryCode(context));
    }

    public static boolean isHkOrMyOrTwAlt(Context context) {
        return "HK".equals(AppUtils.getCountryCode(context))
                || AppUtils.isMalaysia(context)
                || "TW".equals(AppUtils.getCountryCode(context));
    }

    public static boolean isHkOrMyOrTw(Context context) {
        return "HK".equals(AppUtils.getCountryCode(context))
                || AppUtils.isMalaysia(context)
                || "TW".equals(AppUtils.getCountryCode(context));
    }

    /**
     * Rounds up, so 3 dp at density 1.5 gives 4.5 and then 5 px.
     */
    public static int dpToPx(DisplayMetrics metrics, int dp) {
        return (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static void copyAppInfo(DeviceSettings.FirmwareInfo info, FirmwareResponse firmwareResponse) {
        info.setUrlLeft(firmwareResponse.getLeftFirmware());
        info.setTimeLeft(firmwareResponse.getLeftLastModify());
        info.setNotesLeft(firmwareResponse.getLeftNote());
        info.setUrlRight(firmwareResponse.getRightFirmware());
        info.setTimeRight(firmwareResponse.getRightLastModify());
        info.setNotesRight(firmwareResponse.getRightNote());
    }

    public static Drawable getDrawableOrNull(Context context, Integer iconResId) {
        // A null or 0 id means no icon and returns null without any resource lookup.
        if (iconResId == null || iconResId == 0) {
            return null;
        } else {
            return AppCompatResources.getDrawable(context, iconResId);
        }
    }

    public static void hideKeyboard(Activity activity) {
        // The root content view's window token targets the activity's window whichever view has
        // focus; flag 0 adds no restriction on hiding.
        View view = activity.findViewById(android.R.id.content);
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showDatePicker(BaseActivity activity, MultiEventListener callback,
                                      Calendar currentCalendar) {
        CupertinoDatePicker picker = new CupertinoDatePicker(activity);
        // Uses the current time as the picker's upper limit and currentCalendar as its starting
        // value.
        picker.setMaxCalendar(Calendar.getInstance());
        picker.setCalendar(currentCalendar);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(picker);
        // The OK handler receives the callback, the number 2 and the picker itself, while Cancel
        // has no handler and just closes the dialog.
        builder.setPositiveButton(R.string.ok,
                new DialogClickListener(callback, 2, picker));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public static void showErrorDialog(Context context, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Any status not listed here, including success, maps to the general error message.
     */
    public static int getErrorMessageResId(ApiResponse response) {
        switch (response.getStatus()) {
            case NetworkError:
                return R.string.error_message_network_error;
            case UnregisteredEmail:
                return R.string.error_message_unregistered_email;
            case InvalidEmail:
                return R.string.error_message_invalid_email;
            case FailedToSendMail:
                return R.string.error_message_failed_to_send_mail;
            case EmailExists:
                return R.string.error_message_email_exists;
            case InvalidCredential:
                return R.string.error_message_invalid_credential;
            case InvalidSerial:
                return R.string.error_message_invalid_serial;
            default:
                return R.string.error_message_general_error;
        }
    }

    /**
     * Asks for exclusive transient focus on the music stream and ignores the result of the
     * request.
     */
    public static void requestAudioFocus(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return;
        }
        // The same static listener must reach abandonAudioFocus, since AudioManager matches the
        // release by listener instance.
        manager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    public static void abandonAudioFocus(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return;
        }
        manager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * One shared instance ties each focus request to its release, and its callback does nothing,
     * so focus loss is not acted on.
     */
    public static final AudioFocusListener audioFocusListener = new AudioFocusListener();

    @SuppressLint("DefaultLocale")
    public static String formatDate(int year, int month, int day) {
        // Month is zero-based as in Calendar and gets 1 added. The year is padded to four digits
        // and month and day to two, so month 0 and day 5 print as "01" and "05".
        return String.format("%04d/%02d/%02d", year, month + 1, day);
    }

    /**
     * Shows an untitled spinner with the resolved message and returns it so the caller can dismiss
     * it, as ContextAsyncTask does.
     */
    public static ProgressDialog showProgress(Context context, int messageResId) {
        return ProgressDialog.show(context, null, context.getResources().getString(messageResId));
    }

}
