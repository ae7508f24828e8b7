// Stand-in for the Facebook LoginManager (sign-in service, served only as an AAR). The device's
// Facebook account is a token and profile that a test hands in with setDeviceAccount. A login makes
// them current and answers onSuccess, or onCancel when the device has no account. Answers arrive on
// the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile AccessToken deviceAccessToken;
    private static volatile Profile deviceProfile;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new LinkedHashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public static void setDeviceAccount(AccessToken accessToken, Profile profile) {
        deviceAccessToken = accessToken;
        deviceProfile = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.remove(callbackManager);
        callbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** Answers the callback registered last. */
    public void reauthorizeDataAccess(Activity activity) {
        FacebookCallback<LoginResult> last = null;
        for (FacebookCallback<LoginResult> callback : callbacks.values()) {
            last = callback;
        }
        if (last != null) {
            logIn(last);
        }
    }

    public void logIn(FacebookCallback<LoginResult> callback) {
        final AccessToken token = deviceAccessToken;
        final Profile profile = deviceProfile;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null) {
                callback.onCancel();
                return;
            }
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token, token.getPermissions(), token.getDeclinedPermissions()));
            Profile.setCurrentProfile(profile);
        });
    }
}
