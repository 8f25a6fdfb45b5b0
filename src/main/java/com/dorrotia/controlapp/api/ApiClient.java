/*
 * Posts JSON bodies to one PHP endpoint per action and turns failures into ApiResponse objects
 * instead of throwing. sendRequest serializes the request with Gson and parses a 200 body into
 * responseClass. A non-200 status or an IOException produces a response marked as a network error,
 * and other exceptions produce an empty response. requestWithAuth attaches a key from fetchUserKey
 * and retries once when the server answers KeyExpired. fetchUserKey caches the key as JSON under
 * "user_key" in the device store for 90 minutes, and fetches a new one through requestWithAuth
 * with appendKey false, so it never recurses.
 */
package com.dorrotia.controlapp.api;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.model.DeviceRegisterRequest;
import app.model.DeviceSettingsRequest;
import app.model.DeviceVersionRequest;
import app.model.FirmwareResponse;
import app.model.KeyResponse;
import app.model.StringDataResponse;
import app.model.TokenDataResponse;
import app.model.TokenRequest;
import app.model2.AccessToken;
import app.devices.DeviceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class ApiClient {

    /**
     * The URL is the "api.base" system property, or the built-in default, followed by action and
     * ".php". For example, "get_firmware" becomes base + "get_firmware.php". The body is written
     * whatever method is given.
     */
    public static ApiResponse sendRequest(Class responseClass, String action, ApiRequest request, String method) {

        URL url;
        try {
            url = new URL(System.getProperty("api.base", "https://cs.vendor.example/db/api/") + action + ".php");
        } catch (MalformedURLException e) {
            e.printStackTrace();

            // Parsing "{}" gives an instance with every field null. resolveStatus then sets Error,
            // because result is not "1" and a null err_msg matches none of the known messages.
            ApiResponse response = (ApiResponse) new Gson().fromJson("{}", responseClass);
            response.resolveStatus();
            return response;
        }

        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            try {
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);

                httpUrlConnection.setRequestMethod(method);
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                httpUrlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                httpUrlConnection.setRequestProperty("Accept", "application/json");

                OutputStream os = httpUrlConnection.getOutputStream();
                // Gson serializes the request's fields, including the inherited key. Null fields
                // are left out by default, so a request that never had setKey called sends no key.
                os.write(new Gson().toJson(request).getBytes());
                os.flush();
                os.close();

                int responseCode;
                try {
                    responseCode = httpUrlConnection.getResponseCode();
                } catch (IOException e) {
                    // Read the response code once more if the first attempt fails
                    responseCode = httpUrlConnection.getResponseCode();
                }

                // Only 200 is parsed. Any other status, including other 2xx codes, is reported as
                // a network error.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    responseStreamReader.close();

                    String response = stringBuilder.toString();

                    // Gson only fills fields. resolveStatus must run afterwards to derive status
                    // from result and the error message.
                    ApiResponse parsedResponse = (ApiResponse) new Gson().fromJson(response, responseClass);
                    parsedResponse.resolveStatus();
                    return parsedResponse;
                } else {
                    return networkError(responseClass);
                }

            }
            finally {
                // Runs on every exit from the inner try, including the return statements above it.
                httpUrlConnection.disconnect();
            }
        } catch (IOException e) {
            // Covers connection and write failures, and a failure of the second attempt to read
            // the response code.
            return networkError(responseClass);
        } catch (Exception e) {
            // Reached on other exceptions, such as a Gson JsonSyntaxException from a malformed
            // body. The result is a plain Error response, not NetworkError.
            ApiResponse response = (ApiResponse) new Gson().fromJson("{}", responseClass);
            response.resolveStatus();
            return response;
        }
    }

    public static ApiResponse networkError(Class responseClass) {
        // Putting the NetworkErrorMsg marker into err_msg makes parseErrorStatus map this response
        // to NetworkError.
        ApiResponse response = (ApiResponse) new Gson().fromJson("{\"err_msg\":\"" + ApiResponse.NetworkErrorMsg + "\"}", responseClass);
        response.resolveStatus();
        return response;
    }

    /**
     * Holds both the long-lived "user_token" and the cached "user_key".
     */
    public final DeviceStore preferences;

    public ApiClient(DeviceStore preferences) {
        this.preferences = preferences;
    }

    /**
     * With a stored user token and appendKey set, a cached or fresh key is attached first. If that
     * key cannot be obtained, a network error is returned without sending. Without a token, or with
     * appendKey false, no key is sent and no retry happens.
     */
    public final <Q extends ApiRequest, R extends ApiResponse> R requestWithAuth(Class<R> responseClass, String action, Q request, boolean appendKey) {
        String token = preferences.getPreferences().getString("user_token", null);
        if (token != null && appendKey) {
            String userKey = fetchUserKey(false);
            if (userKey == null) {
                return (R) networkError(responseClass);
            }
            request.setKey(userKey);
        }

        R response = (R) sendRequest(responseClass, action, request, "POST");

        // Retries at most once; a second KeyExpired is returned to the caller unchanged. The
        // forced fetch skips the cache and, on success, overwrites the stored key.
        if (token != null && appendKey && response.getStatus() == ApiResponse.ResponseStatus.KeyExpired) {
            request.setKey(fetchUserKey(true));

            response = (R) sendRequest(responseClass, action, request, "POST");
        }

        return response;
    }

    // Firmware API

    public final FirmwareResponse getFirmware(DeviceVersionRequest request) {
        FirmwareResponse response = requestWithAuth(FirmwareResponse.class, "get_firmware", request, true);
        return response;
    }

    // User auth

    public final String fetchUserKey(boolean force) {

        // Stays null when nothing is stored, since Gson returns null when asked to parse a null
        // string.
        AccessToken token = null;
        try {
            String storedKey = preferences.getPreferences().getString("user_key", null);
            token = new Gson().fromJson(storedKey, AccessToken.class);
        } catch (JsonSyntaxException e) {
            // A malformed stored key is treated as missing
        }

        // Example: if the stored key expires at T, a call at or after T, or with force set,
        // fetches a new key. Before T, the cached key is returned without any network call.
        if (force || (token == null) || (System.currentTimeMillis() >= token.getExpire())) {
            // appendKey is false, so requestWithAuth does not call back into this method. The
            // stored token, which may be null, goes in the body.
            KeyResponse response = requestWithAuth(KeyResponse.class, "get_jwt_key", new TokenRequest(preferences.getPreferences().getString("user_token", null)), false);

            if (response.isSuccess()) {
                token = new AccessToken();
                token.setKey(response.getKey());
                // 90 × 60 × 1000 = 5,400,000 ms, or 90 minutes, counted on the device clock from
                // the time the key arrives.
                token.setExpire(System.currentTimeMillis() + 90 * 60 * 1000);

                SharedPreferences.Editor editor = preferences.getPreferences().edit();
                editor.putString("user_key", new Gson().toJson(token));
                // apply() writes to storage in the background, but later reads of the preferences
                // in this process already see the new value.
                editor.apply();
                return response.getKey();
            }
            else {
                // A failed fetch leaves any previously stored key untouched.
                return null;
            }
        } else {
            return token.getKey();
        }
    }

    // Product settings

    public final void getProductInfo(DeviceRegisterRequest request) {
        StringDataResponse response = requestWithAuth(StringDataResponse.class, "app_product_info_V1_3", request, true);
    }

    public final TokenDataResponse getSoundSetting(DeviceSettingsRequest request) {
        return requestWithAuth(TokenDataResponse.class, "app_sound_setting_V1_3", request, true);
    }
}
