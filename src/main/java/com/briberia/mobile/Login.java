/*
 * Runs sign-in for the main activity through three paths: Facebook through its login button and an
 * access token tracker, Google through the Credential Manager, and guest (plain) login. The chosen
 * login type lives in the activity's preferences; start() stores it and signInAutomatically reads
 * it back, either signing in at once when a saved login token or live session exists or starting
 * that provider's flow. Credential Manager callbacks run on a single worker thread and are posted
 * to the main looper before they touch preferences, toasts or the activity. Errors and
 * cancellations reset the stored type to NONE, while a one-shot skip flag and a rate guard stop
 * repeated automatic attempts; destroy() stops the tracker and the executor.
 */
package com.briberia.mobile;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Login manager.
 */
final class Login {
    private final MainActivity activity;
    private final LoginButton facebookButton;
    private final AccessTokenTracker accessTokenTracker;
    private final CallbackManager callbackManager;
    private final CredentialManager credentialManager;
    private final ExecutorService credentialExecutor;
    private final Handler mainLooperHandler;
    /**
     * Rate-limits the sign-ins that start() may trigger; it keeps its counters for the life of
     * this object.
     */
    private final ReLoginGuard reLoginGuard = new ReLoginGuard();
    /**
     * One-shot flag: the next signInAutomatically call clears it and returns without signing in.
     * It is set by skipNext, by onCancelled and when reLoginGuard refuses.
     */
    private boolean skipAutoLogin = false;

    Login(MainActivity activity) {
        this.activity = activity;
        facebookButton = activity.findViewById(R.id.fb_login_button);
        // Fires on any change of the current Facebook token, so a non-null token is what reports a
        // Facebook sign-in to the activity; onSuccess below does not call onSignedIn.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    activity.onSignedIn(LoginType.FACEBOOK);
                } else {
                    activity.logDebug("Facebook logged out");
                }
            }
        };
        if (!accessTokenTracker.isTracking()) {
            accessTokenTracker.startTracking();
        }
        callbackManager = CallbackManager.Factory.create();
        facebookButton.setPermissions(Const.FB_PUBLIC_PROFILE);
        facebookButton.setOnClickListener(this::onFacebookButtonClicked);
        // Cancel and error are routed to the shared handlers, which reset the stored login type to
        // NONE.
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                facebookButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

                // Tracks just the first profile change after a successful login, then stops itself
                // and stores that profile as current.
                new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        this.stopTracking();
                        Profile.setCurrentProfile(currentProfile);
                    }
                }.startTracking();
            }

            @Override
            public void onCancel() {
                onCancelled();
            }

            @Override
            public void onError(FacebookException e) {
                // Facebook errors are reported with error code 0.
                Login.this.onError(LoginType.FACEBOOK, e.getMessage(), 0, e);
            }
        });

        activity.findViewById(R.id.google_login_button).setOnClickListener(this::onGoogleButtonClicked);
        activity.findViewById(R.id.guest_login_button).setOnClickListener(this::onGuestButtonClicked);

        credentialManager = CredentialManager.create(activity);
        // A single thread runs every Credential Manager callback; shut down in destroy.
        credentialExecutor = Executors.newSingleThreadExecutor();
        // Callback results are posted through this handler so they run on the UI thread.
        mainLooperHandler = new Handler(activity.getMainLooper());
    }

    /**
     * Signs in automatically with the saved login type.
     */
    void resume() {
        // Passing false means a stored PLAIN type is reset to NONE rather than signed in again;
        // only Facebook and Google resume on their own.
        signInAutomatically(false);
    }

    /**
     * Starts a new login process with the given login type.
     *
     * @param newLoginType the login type to sign in.
     */
    void start(String newLoginType) {
        String oldLoginType = activity.getPrefs().getSetting(Prefs.LOGIN_TYPE, LoginType.NONE);

        // NONE means logout: the old provider's session and the saved login token are cleared, and
        // the later signInAutomatically call just stores NONE again.
        if (LoginType.NONE.equals(newLoginType)) {
            if (LoginType.FACEBOOK.equals(oldLoginType)) {
                LoginManager.getInstance().logOut();
            } else if (LoginType.GOOGLE.equals(oldLoginType)) {
                logoutGoogle();
            }
            activity.getPrefs().clearLoginToken();
        } else {
            if (LoginType.GOOGLE.equals(oldLoginType)) {
                // Clear the saved google token so that a fresh one is obtained
                activity.getPrefs().saveSetting(Prefs.GOOGLE_ID_TOKEN, null);
            }
            // A refusal sets skipAutoLogin, so the signInAutomatically call below returns at once
            // and uses up the flag; the new login type is still saved.
            if (reLoginGuard.allows(System.currentTimeMillis())) {
                skipAutoLogin = false;
            } else {
                skipAutoLogin = true;
                activity.logWarn("Not signing in again: asked " + reLoginGuard.countInWindow + " times within a minute");
                Toast.makeText(activity, R.string.unable_to_connect_message, Toast.LENGTH_LONG).show();
            }
        }
        activity.getPrefs().saveSetting(Prefs.LOGIN_TYPE, newLoginType);
        signInAutomatically(true);
    }

    /**
     * Skips the next automatic sign-in.
     */
    void skipNext() {
        skipAutoLogin = true;
    }

    /**
     * The result of login activity, if needed
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data intent
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be fed the activity's results so Facebook's login result reaches the callback
        // registered in the constructor.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Destroys the object
     */
    void destroy() {
        if (accessTokenTracker.isTracking()) {
            accessTokenTracker.stopTracking();
        }
        credentialExecutor.shutdown();
    }

    /**
     * onlyImplicitLogin is true from start() and false from resume(); it only changes the PLAIN
     * case.
     */
    private void signInAutomatically(boolean onlyImplicitLogin) {
        if (skipAutoLogin) {
            skipAutoLogin = false;
            return;
        }

        String wantedLoginType = activity.getPrefs().getSetting(Prefs.LOGIN_TYPE, LoginType.NONE);

        switch (wantedLoginType) {
            case LoginType.FACEBOOK:
                // A saved login token or an unexpired current access token is enough; otherwise a
                // tap on the Facebook login button is simulated.
                if (activity.getPrefs().hasLoginToken() || isFacebookLoggedIn()) {
                    activity.onSignedIn(LoginType.FACEBOOK);
                } else {
                    facebookButton.callOnClick();
                }
                break;

            case LoginType.GOOGLE:
                // Otherwise a silent Google login is tried first, with one fallback to the
                // interactive picker.
                if (activity.getPrefs().hasLoginToken() || activity.isGoogleLoggedIn(false)) {
                    activity.onSignedIn(LoginType.GOOGLE);
                } else {
                    startGoogleLogin(true, true);
                }
                break;

            case LoginType.PLAIN:
                if (onlyImplicitLogin) {
                    activity.onSignedIn(LoginType.PLAIN);
                } else {
                    activity.getPrefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.NONE);
                }
                break;

            // NONE or any unrecognised stored value is normalised to NONE and nothing happens.
            default:
                activity.getPrefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.NONE);
                break;
        }
    }

    /**
     * Clearing the login token makes later Facebook sign-ins depend on the live access token
     * alone.
     */
    private void onFacebookButtonClicked(View view) {
        activity.getPrefs().clearLoginToken();
    }

    private void onGoogleButtonClicked(View view) {
        activity.getPrefs().clearLoginToken();
        startGoogleLogin(false, false);
    }

    private void onGuestButtonClicked(View view) {
        activity.getPrefs().clearLoginToken();
        // The type is saved before onSignedIn, so a later start() sees PLAIN as the old type.
        activity.getPrefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.PLAIN);
        activity.onSignedIn(LoginType.PLAIN);
    }

    /**
     * implicitLogin asks only for already authorised accounts with auto-select; otherwise the
     * explicit Sign in with Google option is used. The fallback call passes false for both flags,
     * so a NoCredentialException is retried at most once.
     */
    private void startGoogleLogin(boolean implicitLogin, boolean retryOnNonSilentFailure) {
        activity.logDebug("Google login start. Silent: " + implicitLogin);
        GetCredentialRequest googleRequest;
        if (implicitLogin) {
            final GetGoogleIdOption requestOptions
                    = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(true)
                    .setServerClientId(activity.getString(R.string.server_oauth_client_id))
                    .setAutoSelectEnabled(true)
                    .build();
            googleRequest = new GetCredentialRequest.Builder()
                    .addCredentialOption(requestOptions)
                    .build();
        } else {
            final GetSignInWithGoogleOption requestOptions = new GetSignInWithGoogleOption.Builder(activity.getString(R.string.server_oauth_client_id))
                    .build();
            googleRequest = new GetCredentialRequest.Builder()
                    .addCredentialOption(requestOptions)
                    .build();
        }
        // These methods run on credentialExecutor, so each one posts its work to the main looper.
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback = new CredentialManagerCallback<>() {
            @Override
            public void onResult(GetCredentialResponse getCredentialResponse) {
                mainLooperHandler.post(() -> onGoogleLoginResult(getCredentialResponse, implicitLogin));
            }

            @Override
            public void onError(GetCredentialException e) {
                activity.logDebug("Google login error: " + e.getMessage());
                if (e instanceof GetCredentialCancellationException) {
                    mainLooperHandler.post(() -> onCancelled());
                } else if (implicitLogin && retryOnNonSilentFailure && e instanceof NoCredentialException) {
                    mainLooperHandler.post(() -> {
                        activity.logDebug("Retrying google login due to NoCredentialException", e);
                        startGoogleLogin(false, false);
                    });
                } else {
                    // Any other Credential Manager failure is reported with code -2.
                    mainLooperHandler.post(() -> Login.this.onError(LoginType.GOOGLE, e.getMessage(), -2, e));
                }
            }
        };

        // No cancellation signal is given, so the request runs until a callback fires.
        credentialManager.getCredentialAsync(activity, googleRequest, null, credentialExecutor, callback);
    }

    /**
     * The ID token is saved before isGoogleLoggedIn is asked. Only an explicit login stores GOOGLE
     * as the type, since an implicit one comes from signInAutomatically with GOOGLE already
     * stored. Error codes: -5 means the token failed the check, -3 means the response could not be
     * parsed, -4 means an unexpected credential type.
     */
    private void onGoogleLoginResult(GetCredentialResponse response, boolean implicitLogin) {
        Credential credential = response.getCredential();
        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            try {
                GoogleIdTokenCredential tokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                activity.getPrefs().saveSetting(Prefs.GOOGLE_ID_TOKEN, tokenCredential.getIdToken());

                if (activity.isGoogleLoggedIn(false)) {
                    if (!implicitLogin) {
                        activity.getPrefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.GOOGLE);
                    }
                    activity.onSignedIn(LoginType.GOOGLE);
                } else {
                    activity.logWarn("Error validating google token!!!");
                    activity.logDebug("Invalid google token: " + tokenCredential.getIdToken());
                    onError(LoginType.GOOGLE, "Invalid google token received.", -5, null);
                }
            } catch (Exception ex) {
                activity.logWarn("Received an invalid google id token response: " + ex.getMessage(), ex);
                onError(LoginType.GOOGLE, ex.getMessage(), -3, ex);
            }
        } else {
            activity.logWarn("Unexpected type of google credential: " + credential.getType());
            onError(LoginType.GOOGLE, "Unknown google credential response " + credential.getType(), -4, null);
        }
    }

    /**
     * The saved ID token is cleared at once, without waiting for the asynchronous state clear to
     * finish.
     */
    private void logoutGoogle() {
        ClearCredentialStateRequest rq = new ClearCredentialStateRequest();

        CredentialManagerCallback<Void, ClearCredentialException> callback = new CredentialManagerCallback<>() {
            @Override
            public void onResult(Void unused) {
                activity.logDebug("Credential manager cleared state");
            }

            @Override
            public void onError(ClearCredentialException e) {
                activity.logWarn("Credential manager got error clearing state", e);
            }
        };

        credentialManager.clearCredentialStateAsync(rq, null, credentialExecutor, callback);
        activity.getPrefs().saveSetting(Prefs.GOOGLE_ID_TOKEN, null);
    }

    private boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as logged out.
        return accessToken != null && !accessToken.isExpired();
    }

    private void onError(String loginType, String error, int errorCode, Throwable cause) {
        // Resetting to NONE keeps the next resume() from retrying the provider that failed.
        activity.getPrefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.NONE);
        activity.logWarn("login error: type " + loginType + " code " + errorCode + ": " + error, cause);
        Toast.makeText(activity, activity.getString(R.string.error) + " " + errorCode + ": " + error, Toast.LENGTH_LONG).show();
    }

    private void onCancelled() {
        // Setting the flag means the next automatic sign-in, for example from resume(), does not
        // reopen the flow the user just cancelled.
        skipAutoLogin = true;
        activity.getPrefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.NONE);
        activity.logDebug("Login canceled");
        Toast.makeText(activity, R.string.login_canceled, Toast.LENGTH_SHORT).show();
    }

    // Limits how often a new sign-in may be started

    static final class ReLoginGuard {
        static final long WINDOW = 60 * 1000;
        static final long MIN_INTERVAL = 3000;
        static final int MAX_IN_WINDOW = 3;
        /**
         * Zero start values let the first call reset the window, because a real clock reading
         * minus zero exceeds WINDOW.
         */
        long lastAllowedTime = 0;
        long windowStart = 0;
        int countInWindow = 0;

        /**
         * Refused calls count too, and the window is fixed rather than sliding. With calls at t,
         * t+1000, t+4000 and t+8000 the results are allow (count 1), refuse (under 3000 ms), allow
         * (count 3), refuse (count 4 exceeds 3). Everything is refused until a call comes more
         * than 60000 ms after t.
         */
        boolean allows(long timeNow) {
            if (timeNow - windowStart > WINDOW) {
                windowStart = timeNow;
                countInWindow = 0;
            }
            countInWindow++;
            if (timeNow - lastAllowedTime >= MIN_INTERVAL && countInWindow <= MAX_IN_WINDOW) {
                lastAllowedTime = timeNow;
                return true;
            } else {
                return false;
            }
        }
    }
}
