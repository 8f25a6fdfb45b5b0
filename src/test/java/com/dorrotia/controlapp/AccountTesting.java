package com.dorrotia.controlapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.Supplier;

import app.devices.DeviceStore;
import app.model.KeyDataResponse;
import app.model.LoginRequest;
import app.model.RegisterAccountRequest;
import app.model.TokenResponse;
import app.model2.UserProfile;
import com.dorrotia.controlapp.api.ApiClient;

/** What the account tests share: Ann's account on the account server stand-in, and the wait for a task. */
public final class AccountTesting {

    private AccountTesting() {
    }

    /** Runs the main looper until value gives non-null (the task has finished), for up to five seconds. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Registers Ann (password "secret", phone 0912345678, born 1990-01-31) on the server that api.base names. */
    static void registerAnn(Context context) {
        new ApiClient(new DeviceStore(context)).requestWithAuth(KeyDataResponse.class, "app_user_register",
                new RegisterAccountRequest("Ann", "ann@mail.test", "1990-01-31", 2, null, "0912345678", "TW", "secret"), false);
    }

    /** Registers Ann and stores her as the app's user with her log-in token, as a log-in leaves them; gives the token. */
    public static String logInAnn(Context context) {
        registerAnn(context);
        TokenResponse login = new ApiClient(new DeviceStore(context)).requestWithAuth(TokenResponse.class, "check_login",
                new LoginRequest("ann@mail.test", "secret"), false);
        UserProfile user = new UserProfile();
        user.setEmail("ann@mail.test");
        user.setName("Ann");
        new DeviceStore(context).saveUser(user);
        context.getSharedPreferences("data", 0).edit().putString("user_token", login.getToken()).commit();
        return login.getToken();
    }
}
