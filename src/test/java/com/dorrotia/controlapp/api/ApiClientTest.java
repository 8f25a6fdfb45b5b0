/*
 * Drives ApiClient against a local AccountServer and a one-off HttpServer to check how it handles
 * the authorization key kept in DeviceStore's preferences. A stored key that the server rejects is
 * replaced by a fresh one, and the request then succeeds. A server that rejects everything, key
 * requests included, yields a NetworkError instead of retries without end. signUp, logIn and
 * userData wrap the three calls the tests chain; logIn must come before userData because it puts
 * the token into the preferences.
 */
package com.dorrotia.controlapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import accountserver.AccountServer;
import app.devices.DeviceStore;
import app.model.ForgotPasswordRequest;
import app.model.KeyDataResponse;
import app.model.LoginRequest;
import app.model.RegisterAccountRequest;
import app.model.TokenResponse;
import app.model.UserInfoResponse;
import app.model2.AccessToken;

/** ApiClient against the account server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private AccountServer server;
    private DeviceStore store;
    private ApiClient client;

    @Before
    public void startServer() {
        // Port 0 picks a free port; api.base is set before ApiClient is built and cleared in
        // @After.
        server = AccountServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        store = new DeviceStore(RuntimeEnvironment.getApplication());
        client = new ApiClient(store);
    }

    @After
    public void stopServer() {
        System.clearProperty("api.base");
        server.stop();
    }

    private KeyDataResponse signUp() {
        return client.requestWithAuth(KeyDataResponse.class, "app_user_register",
                new RegisterAccountRequest("Ann", "ann@mail.test", "1990-01-31", 2, null, "0912345678", "TW", "secret"), false);
    }

    /** check_login as LogInActivity does it: the token goes to the prefs. */
    private TokenResponse logIn(String password) {
        // The token is saved only on success; a failed log-in leaves "user_token" as it was.
        TokenResponse response = client.requestWithAuth(TokenResponse.class, "check_login", new LoginRequest("ann@mail.test", password), false);
        if (response.isSuccess()) {
            store.getPreferences().edit().putString("user_token", response.getToken()).apply();
        }
        return response;
    }

    private UserInfoResponse userData() {
        return client.requestWithAuth(UserInfoResponse.class, "get_user_data", new ForgotPasswordRequest("ann@mail.test"), true);
    }

    @Test
    public void aStaleKeyIsRenewedOnUnauthorized() {
        signUp();
        logIn("secret");
        // The key expires an hour from now (60*60*1000 = 3,600,000 ms), so it still looks valid
        // locally and only the server's rejection can make the client renew it.
        AccessToken stale = new AccessToken();
        stale.setKey("stale");
        stale.setExpire(System.currentTimeMillis() + 60 * 60 * 1000);
        store.getPreferences().edit().putString("user_key", new Gson().toJson(stale)).apply();

        assertTrue(userData().isSuccess());
        // user_key holds the key as Gson JSON; after renewal its key must differ from "stale".
        String renewed = new Gson().fromJson(store.getPreferences().getString("user_key", null), AccessToken.class).getKey();
        assertNotEquals("stale", renewed);
    }

    @Test
    public void aRevokedTokenGivesAnErrorWithoutEndlessKeyRequests() throws Exception {
        // A server that answers every request, get_jwt_key included, as it answers a revoked token.
        HttpServer revoked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with err_msg Unauthorized; the request body is read first so the
        // client finishes sending before the reply comes.
        revoked.createContext("/", exchange -> {
            byte[] body = "{\"err_msg\":\"Unauthorized\"}".getBytes();
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        revoked.start();
        try {
            // The @After clears this property again, so the next test goes back to its own server.
            System.setProperty("api.base", "http://127.0.0.1:" + revoked.getAddress().getPort() + "/db/api/");
            store.getPreferences().edit().putString("user_token", "revoked").apply();

            // The call has to return at all: a client that kept asking for a new key would never
            // reach this assertion.
            assertEquals(ApiResponse.ResponseStatus.NetworkError, userData().getStatus());
        } finally {
            // Stopped with no delay, even when the assertion fails.
            revoked.stop(0);
        }
    }
}
