/*
 * Checks, without Robolectric, how ApiResponse types turn raw server JSON into a status. Gson
 * fills the fields, then resolveStatus maps result and the error text to a ResponseStatus, as the
 * cases below show for success, a taken email, an expired key, an unknown error and a missing
 * account.
 */
package com.dorrotia.controlapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import app.model.AccountStatusResponse;
import app.model.KeyDataResponse;

public class ApiResponseTest {

    private static <R extends ApiResponse> R read(String json, Class<R> type) {
        R response = new Gson().fromJson(json, type);
        // Gson only fills fields; the status exists only once resolveStatus has run.
        response.resolveStatus();
        return response;
    }

    @Test
    public void readsSuccessAndServerErrorTexts() {
        assertTrue(read("{\"result\":\"1\"}", KeyDataResponse.class).isSuccess());
        // error_msg stands in for a missing err_msg; err_msg wins when both come.
        assertEquals(ApiResponse.ResponseStatus.EmailExists,
                read("{\"result\":\"0\",\"error_msg\":\"email exists\"}", KeyDataResponse.class).getStatus());
        assertEquals(ApiResponse.ResponseStatus.KeyExpired,
                read("{\"result\":\"0\",\"err_msg\":\"Unauthorized\",\"error_msg\":\"email exists\"}", KeyDataResponse.class).getStatus());
        // Here a result of "true" is not read as success; with an unknown err_msg the status is
        // Error.
        assertEquals(ApiResponse.ResponseStatus.Error,
                read("{\"result\":\"true\",\"err_msg\":\"other\"}", KeyDataResponse.class).getStatus());
        assertEquals(ApiResponse.ResponseStatus.InvalidCredential,
                read("{\"result\":\"0\",\"err_msg\":\"account not exist\"}", AccountStatusResponse.class).getStatus());
    }
}
