/*
 * Connects a game running in a WebView to native Android services: JavaScript calls the
 * @JavascriptInterface methods, and results travel back as scripts that call named functions on
 * cardmaster.Platform.instance. Calls from JavaScript arrive on the WebView's own background
 * thread, so work that touches the activity, billing or ads is handed to a Handler bound to the
 * activity's main looper. Every outbound script goes through execJS, which evaluates it on that
 * thread. Facebook, Google sign-in, Graph API, Firebase messaging, consent, AdMob and Play Billing
 * results are turned into JSON strings and tied to JavaScript requests by request ids. The page
 * must call onInitialized before lifecycle, FCM and consent notifications are forwarded, and
 * onDestroy stops new work from being scheduled.
 */
package com.briberia.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.briberia.mobile.billing.BillingListener;
import com.briberia.mobile.consent.ConsentState;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {

    /**
     * Target of every outbound script; evaluateJavascript is only called on it through execJS,
     * which runs on the handler's looper.
     */
    final private WebView webView;
    final private GameActivity gameActivity;
    /**
     * Bound to the activity's main looper; executeOnUiThread compares the current looper with this
     * one to choose between running inline and posting.
     */
    final private Handler handler;
    /**
     * Set by onInitialized from the page. While false, back presses log off and the pause, resume,
     * FCM and consent notifications are dropped or only logged.
     */
    private volatile boolean initialized = false;
    /**
     * Set by onStarted; together with loginStartTime it decides isLoggingIn.
     */
    private volatile boolean started = false;
    /**
     * Wall-clock millis of the last getLoginData call, or 0 when there has been none since reset.
     * For example, getLoginData at time T with no onStarted yet makes isLoggingIn true.
     */
    private volatile long loginStartTime = 0;
    /**
     * Once true it stays true, because reset does not clear it; both scheduling helpers then drop
     * every runnable.
     */
    private volatile boolean destroyed = false;
    /**
     * Last script handed to the WebView, kept so the page can read it back through
     * getLastJSCommand.
     */
    private volatile String lastJSCommand = null;

    /**
     * Picture URL and e-mail from the last usable Graph me response; either one stays null when
     * that response lacked it.
     */
    private volatile String fbImageUrl;
    private volatile String fbEmail;
    /**
     * Cache flag for loadFBProfileV2. When it is true, fbProfileLoadingDate is non-null, because
     * the callback writes the date before the flag.
     */
    private volatile boolean fbProfileLoaded;
    private volatile Date fbProfileLoadingDate;
    /**
     * 86,400,000 ms; the product fits in int arithmetic before it is widened to long.
     */
    private static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * androidSideName is only echoed by toString here; jsSideName is only exposed through
     * getJSSideName.
     */
    final private String androidSideName;
    final private String jsSideName;
    final private BillingListenerImpl billingListener;

    /**
     * reset runs before the final fields are assigned, which works because it only writes the
     * non-final state fields.
     */
    public JSBridge(GameActivity gameActivity, WebView webView, String androidSideName, String jsSideName) {
        reset();
        this.webView = webView;
        this.androidSideName = androidSideName;
        this.jsSideName = jsSideName;
        this.gameActivity = gameActivity;
        this.handler = new Handler(gameActivity.getMainLooper());
        billingListener = new BillingListenerImpl();
    }

    /**
     * Clears the login, start and cached Facebook profile state, but not destroyed or
     * lastJSCommand, so the same bridge can track a fresh login.
     */
    public void reset() {
        initialized = false;
        started = false;
        loginStartTime = 0;
        fbImageUrl = null;
        fbEmail = null;
        fbProfileLoaded = false;
        fbProfileLoadingDate = null;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * True from getLoginData until onStarted. A zero loginStartTime, meaning login data was never
     * requested, gives false.
     */
    public boolean isLoggingIn() {
        return loginStartTime > 0 && !started;
    }

    public long getLoginStartTime() {
        return loginStartTime;
    }

    /**
     * Sets the flag that both scheduling helpers check, and stops the billing listener so later
     * billing callbacks return before building any JSON.
     */
    public void onDestroy() {
        destroyed = true;
        billingListener.stop();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Runs the work at once when already on the handler's looper, keeping it in order with the
     * caller. From any other thread, such as the WebView's JavaScript thread, the work is queued
     * instead. Nothing runs after onDestroy.
     */
    private void executeOnUiThread(Runnable runnable) {
        if (isDestroyed()) {
            return;
        }

        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            postToUiThread(runnable);
        }
    }

    /**
     * Always queues, even when called on the UI thread, so the runnable runs after the current
     * message finishes; it returns silently after onDestroy.
     */
    private void postToUiThread(Runnable r) {
        if (isDestroyed()) {
            return;
        }

        handler.post(r);
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    public String getJSSideName() {
        return jsSideName;
    }

    /**
     * Builds a call like cardmaster.Platform.instance["onPaused"](). functionName is placed
     * between the quotes without escaping, while each argument is JSON-quoted.
     */
    private void execJSPlatformFunction(String functionName, String... arguments) {
        execJS("cardmaster.Platform.instance[\"" + functionName + "\"](" + prepareJSONArguments(arguments) + ")");
    }

    /**
     * Joins JSON string literals with commas: the arguments x, null, y become "x",null,"y".
     * JSONObject.quote escapes quotes, backslashes and control characters, so each value arrives
     * as a JS string. Null or empty arguments produce an empty argument list.
     */
    private static String prepareJSONArguments(String[] arguments) {
        final StringBuilder args = new StringBuilder();
        if (arguments != null) {
            for (int i = 0; i < arguments.length; i++) {
                final String a = arguments[i];
                args.append(a != null ? JSONObject.quote(a) : "null");
                // Adds a comma only between items, never after the last one.
                if (i < arguments.length - 1) {
                    args.append(",");
                }
            }
        }
        return args.toString();
    }

    /**
     * Each script is logged and recorded in lastJSCommand before it is evaluated, and its return
     * value is ignored. Any exception thrown while evaluating makes the activity reload the page.
     */
    private void execJS(String js) {
        executeOnUiThread(() -> {
            try {
                gameActivity.logDebug("executing js: " + js);
                lastJSCommand = js;
                webView.evaluateJavascript(js, null);
            } catch (Exception e) {
                gameActivity.logWarn("Reloading after error executing js: " + js, e);
                gameActivity.reload();
            }
        });
    }

    public String getAndroidSideName() {
        return androidSideName;
    }

    /**
     * Once the page has called onInitialized, the back key is forwarded to it as an exit request;
     * before that it calls logOff(false), which goes to the activity's plain logOff.
     */
    public void onBackPressed() {
        if (initialized) {
            execJSPlatformFunction("onExitRequested");
        } else {
            logOff(false);
        }
    }

    /**
     * Lifecycle events are forwarded only after onInitialized; earlier ones are dropped, not
     * queued.
     */
    public void onPaused() {
        if (initialized) {
            execJSPlatformFunction("onPaused");
        }
    }

    public void onResumed() {
        if (initialized) {
            execJSPlatformFunction("onResumed");
        }
    }

    /**
     * Combines the current Facebook Profile with the e-mail and picture cached by loadFBProfileV2.
     * A missing Profile is turned into an exception, so the page gets onFBProfileLoadError with
     * that message and the same requestId.
     */
    private void onFBProfileLoaded(String requestId) {
        try {
            JSONObject fbResponseObject = new JSONObject();

            Profile fbCurrentProfile = Profile.getCurrentProfile();
            if (fbCurrentProfile == null) {
                throw new Exception("FB profile not available");
            }
            fbResponseObject.put("fbId", fbCurrentProfile.getId());
            fbResponseObject.put("firstName", fbCurrentProfile.getFirstName());
            fbResponseObject.put("middleName", fbCurrentProfile.getMiddleName());
            fbResponseObject.put("lastName", fbCurrentProfile.getLastName());
            fbResponseObject.put("fullName", fbCurrentProfile.getName());
            fbResponseObject.put("eMail", fbEmail);
            fbResponseObject.put("imageUrl", fbImageUrl);
            fbResponseObject.put("locale", Prefs.getLocale());
            // Whole hours from the raw offset, truncated toward zero and ignoring daylight saving:
            // +05:30 gives 19,800,000 / 3,600,000 = 5, and -03:30 gives -3.
            fbResponseObject.put("timezone", TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60));

            execJSPlatformFunction("onFBProfileLoaded", fbResponseObject.toString(), requestId);
        } catch (Exception e) {
            gameActivity.logDebug("Error in onFBProfileLoaded", e);
            execJSPlatformFunction("onFBProfileLoadError", e.getMessage(), requestId);
        }
    }

    /**
     * On success the page gets the new data-access expiry as epoch millis, plus JSON arrays of the
     * newly granted and newly denied permissions. With no result it gets the error message, or
     * cancelled when both arguments are null.
     */
    public void onFBReauthorizeDataAccess(LoginResult loginResult, FacebookException error) {
        if (loginResult != null) {
            execJSPlatformFunction("onFBDataAccessReauthorized",
                    String.valueOf(loginResult.getAccessToken().getDataAccessExpirationTime().getTime()),
                    stringsToJsonArray(loginResult.getRecentlyGrantedPermissions()).toString(),
                    stringsToJsonArray(loginResult.getRecentlyDeniedPermissions()).toString());
        } else {
            execJSPlatformFunction("onFBDataAccessReauthorizeError", error != null ? error.getMessage() : "cancelled");
        }
    }

    /**
     * Calls from JavaScript arrive off the UI thread, so activity actions go through
     * executeOnUiThread.
     */
    @JavascriptInterface
    public void exit() {
        executeOnUiThread(gameActivity::exit);
    }

    /**
     * true runs the activity's reLogin, and false calls its plain logOff.
     */
    @JavascriptInterface
    public void logOff(boolean toLoginActivity) {
        if (toLoginActivity) {
            executeOnUiThread(gameActivity::reLogin);
        } else {
            executeOnUiThread(gameActivity::logOff);
        }
    }

    /**
     * The player type is mapped to a login type on the calling thread, before the activity call is
     * scheduled.
     */
    @JavascriptInterface
    public void logOffV2(String playerType) {
        final String loginType = LoginType.getByPlayerType(playerType);
        executeOnUiThread(() -> gameActivity.logOff(loginType));
    }

    @JavascriptInterface
    public void log(String s) {
        gameActivity.logDebug(s);
    }

    /**
     * params is turned into a Bundle first and value is written afterwards, so a value key inside
     * params is overwritten by the numeric argument.
     */
    @JavascriptInterface
    public void logEvent(String eventName, double value, String params) {
        Bundle bundle = parseJsonStringToBundle(params);
        bundle.putDouble("value", value);
        gameActivity.logEvent(eventName, bundle);
    }

    /**
     * Also callable from JavaScript; it returns a greeting that includes androidSideName.
     */
    @NonNull
    @Override
    @JavascriptInterface
    public String toString() {
        return "Hello, I am " + getAndroidSideName();
    }

    /**
     * An expired token counts as logged out.
     */
    @JavascriptInterface
    public boolean isFBLoggedIn() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null && !at.isExpired();
    }

    @JavascriptInterface
    public boolean isGoogleLoggedIn() {
        return gameActivity.isGoogleLoggedIn(true);
    }

    @JavascriptInterface
    public boolean isFBAvailable() {
        return gameActivity.isFbLogin();
    }

    /**
     * Returns the token string only while the token is unexpired, and null otherwise.
     */
    @Nullable
    @JavascriptInterface
    public String getFBAccessToken() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null && !at.isExpired() ? at.getToken() : null;
    }

    @Nullable
    @JavascriptInterface
    public String getFBUserId() {
        Profile fbCurrentProfile = Profile.getCurrentProfile();
        if (fbCurrentProfile != null) {
            return fbCurrentProfile.getId();
        }
        return null;
    }

    /**
     * Copies the strings in iteration order; the for-each loop needs a non-null collection.
     */
    private JSONArray stringsToJsonArray(Collection<String> strings) {
        JSONArray jsonArray = new JSONArray();
        for (String string : strings) {
            jsonArray.put(string);
        }
        return jsonArray;
    }

    /**
     * Always returns a Bundle: null, blank or malformed JSON gives an empty one. Strings stay
     * strings and booleans stay booleans, while every number becomes a double, so 3 is stored as
     * 3.0. Nested objects, arrays and JSON null are logged and skipped.
     */
    private Bundle parseJsonStringToBundle(String jsonString) {
        Bundle params = new Bundle();
        if (jsonString != null && !jsonString.isBlank()) {
            try {
                JSONObject json = new JSONObject(jsonString);
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = json.get(key);
                    if (value instanceof String) {
                        params.putString(key, (String) value);
                    } else if (value instanceof Number) {
                        params.putDouble(key, ((Number) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        params.putBoolean(key, (Boolean) value);
                    } else {
                        gameActivity.logDebug("Error parsing json string to bundle, unknown value for key " + key + " in " + jsonString);
                    }
                }
            } catch (JSONException e) {
                gameActivity.logWarn("Error parsing json string to bundle: " + jsonString, e);
            }
        }

        return params;
    }

    /**
     * Flattens the token's three permission sets into one array of {permission, status} objects,
     * in granted, declined, expired order; for example, granted email plus declined user_friends
     * gives two entries. If serialization fails partway, the entries built so far are still
     * returned. Returns null when there is no unexpired token.
     */
    @Nullable
    @JavascriptInterface
    public String getAllFBPermissions() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null && !at.isExpired()) {
            JSONArray permissions = new JSONArray();
            try {
                Set<String> permissionsCollection = at.getPermissions();
                for (String p : permissionsCollection) {
                    JSONObject permission = new JSONObject();
                    permission.put("permission", p);
                    permission.put("status", "granted");
                    permissions.put(permission);
                }

                permissionsCollection = at.getDeclinedPermissions();
                for (String p : permissionsCollection) {
                    JSONObject permission = new JSONObject();
                    permission.put("permission", p);
                    permission.put("status", "declined");
                    permissions.put(permission);
                }

                permissionsCollection = at.getExpiredPermissions();
                for (String p : permissionsCollection) {
                    JSONObject permission = new JSONObject();
                    permission.put("permission", p);
                    permission.put("status", "expired");
                    permissions.put(permission);
                }
            } catch (JSONException e) {
                gameActivity.logWarn("Error serializing FB permissions", e);
            }
            return permissions.toString();
        }
        return null;
    }

    @Nullable
    @JavascriptInterface
    public String getFBPermissions() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null && !at.isExpired() ? stringsToJsonArray(at.getPermissions()).toString() : null;
    }

    @Nullable
    @JavascriptInterface
    public String getFBDeclinedPermissions() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null && !at.isExpired() ? stringsToJsonArray(at.getDeclinedPermissions()).toString() : null;
    }

    @Nullable
    @JavascriptInterface
    public String getFBExpiredPermissions() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null && !at.isExpired() ? stringsToJsonArray(at.getExpiredPermissions()).toString() : null;
    }

    /**
     * Returns -1 when there is no unexpired token; otherwise the data-access expiry in epoch
     * millis.
     */
    @JavascriptInterface
    public long getFBDataAccessExpirationTime() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null && !at.isExpired() ? at.getDataAccessExpirationTime().getTime() : -1L;
    }

    @JavascriptInterface
    public void reauthorizeFBDataAccess() {
        gameActivity.reauthorizeFBDataAccess();
    }

    @JavascriptInterface
    public boolean isGoogleAvailable() {
        return gameActivity.isGoogleLogin();
    }

    /**
     * Device and screen facts as one JSON object. A JSONException is ignored, so the result holds
     * whichever keys were already added.
     */
    @JavascriptInterface
    public String getClientInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DEVICE_ID", gameActivity.getPrefs().getUniqueId());
            jsonObject.put("BRAND", android.os.Build.BRAND);
            jsonObject.put("MANUFACTURER", android.os.Build.MANUFACTURER);
            jsonObject.put("MODEL", android.os.Build.MODEL);
            jsonObject.put("PRODUCT", android.os.Build.PRODUCT);
            jsonObject.put("DEVICE", android.os.Build.DEVICE);
            jsonObject.put("DISPLAY_MODEL", android.os.Build.DISPLAY);
            jsonObject.put("SCREEN_RESOLUTION", gameActivity.getScreenWidth() + "x" + gameActivity.getScreenHeight());
            jsonObject.put("OS_VERSION", android.os.Build.VERSION.SDK_INT);
        } catch (JSONException ignored) {
        }
        return jsonObject.toString();

    }

    /**
     * Calling this marks the start of a login attempt for every login type, which isLoggingIn
     * reports until onStarted. Only plain login fills the object: it uses the device's unique id
     * as both username and password and sets registerOnLoginFail. Other types, or any error,
     * return {}.
     */
    @JavascriptInterface
    public String getLoginData() {
        loginStartTime = System.currentTimeMillis();
        JSONObject loginData = new JSONObject();

        try {
            if (gameActivity.isPlainLogin()) {
                String uniqueId = gameActivity.getPrefs().getUniqueId();
                loginData.put("username", uniqueId);
                loginData.put("password", uniqueId);
                loginData.put("firstName", "Android");
                loginData.put("registerOnLoginFail", true);
                loginData.put("locale", Prefs.getLocale());
                loginData.put("timezone", TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60));
            }
        } catch (Exception e) {
            gameActivity.logWarn("Error getting login data: " + e.getMessage(), e);
            loginData = new JSONObject();
        }

        return loginData.toString();
    }

    @JavascriptInterface
    public String getDeviceId() {
        return gameActivity.getPrefs().getUniqueId();
    }

    /**
     * Same as the V2 call with a null requestId, which reaches JavaScript as null.
     */
    @JavascriptInterface
    public void loadGoogleProfile() {
        loadGoogleProfileV2(null);
    }

    /**
     * Reads the stored ID token, which has the JWT form header.payload.signature,
     * base64url-decodes the middle segment and maps its claims. The email and sub claims are
     * required; picture and the name claims are copied only when present.
     */
    @JavascriptInterface
    public void loadGoogleProfileV2(String requestId) {
        if (gameActivity.isGoogleLoggedIn(true)) {
            try {
                String token = gameActivity.getPrefs().getSetting(Prefs.GOOGLE_ID_TOKEN, null);
                // Splits on an escaped dot, because an unescaped dot is a regex that matches every
                // character.
                String[] tokenChunks = token.split("\\.");

                String decoded = new String(Base64.decode(tokenChunks[1].getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE), StandardCharsets.UTF_8);
                JSONObject profile = new JSONObject(decoded);

                JSONObject userProfile = new JSONObject();
                userProfile.put("eMail", profile.getString("email"));
                userProfile.put("id", profile.get("sub"));
                userProfile.put("idToken", token);
                if (profile.has("picture")) {
                    userProfile.put("imageUrl", profile.getString("picture"));
                }
                if (profile.has("given_name")) {
                    userProfile.put("firstName", profile.getString("given_name"));
                }
                if (profile.has("family_name")) {
                    userProfile.put("lastName", profile.getString("family_name"));
                }
                if (profile.has("name")) {
                    userProfile.put("fullName", profile.getString("name"));
                }
                userProfile.put("locale", Prefs.getLocale());
                userProfile.put("timezone", TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60));

                execJSPlatformFunction("onGoogleProfileLoaded", userProfile.toString(), requestId);
            } catch (Exception e) {
                gameActivity.logWarn("Error in loadGoogleProfile: " + e.getMessage(), e);
                execJSPlatformFunction("onGoogleProfileLoadError", e.getMessage(), requestId);
            }
        } else {
            // Without a Google session the page gets no profile callback; the activity is sent
            // back to login instead.
            executeOnUiThread(gameActivity::reLogin);
        }
    }

    @JavascriptInterface
    public void loadFBProfile(String fields) {
        loadFBProfileV2(fields, null);
    }

    /**
     * Serves the cached profile when it was loaded less than a day ago; otherwise it sends a Graph
     * me request with the given fields. Each logged-in path answers with onFBProfileLoaded or
     * onFBProfileLoadError carrying requestId. When not logged in there is no callback, only
     * reLogin.
     */
    @JavascriptInterface
    public void loadFBProfileV2(String fields, String requestId) {
        if (!isFBLoggedIn()) {
            executeOnUiThread(gameActivity::reLogin);
            return;
        }

        // fbProfileLoaded is read before the date, and the callback writes the date before the
        // flag. A profile loaded 23 hours ago is served from the cache; one 24 hours old or older
        // is fetched again.
        if (fbProfileLoaded && (new Date().getTime() - fbProfileLoadingDate.getTime()) < MILLISECONDS_PER_DAY) {
            // Posted rather than run inline, so the reply is built on the UI thread after this
            // call has returned.
            postToUiThread(() -> onFBProfileLoaded(requestId));
        } else {
            try {
                // The callback checks, in order, for a missing response, a Graph error and a
                // missing body; only a usable body updates the cache.
                GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
                    if (response == null) {
                        gameActivity.logDebug("Error loading facebook profile: response is null");
                        execJSPlatformFunction("onFBProfileLoadError", "received null response", requestId);
                    } else if (response.getError() != null) {
                        gameActivity.logDebug("Error loading facebook profile " + response.getError().getErrorMessage());
                        execJSPlatformFunction("onFBProfileLoadError", response.getError().getErrorMessage(), requestId);
                    } else if (object == null) {
                        gameActivity.logDebug("Error loading facebook profile: received null data");
                        execJSPlatformFunction("onFBProfileLoadError", "received null data object", requestId);
                    } else {
                        try {
                            // Cleared first, so a response without picture.data.url does not keep
                            // a previous URL.
                            fbImageUrl = null;
                            if (object.has("picture")) {
                                JSONObject picture = object.getJSONObject("picture");
                                if (picture.has("data")) {
                                    picture = picture.getJSONObject("data");
                                    if (picture.has("url")) {
                                        fbImageUrl = picture.getString("url");
                                    }
                                }
                            }
                            if (object.has("email")) {
                                fbEmail = object.getString("email");
                            } else {
                                fbEmail = null;
                            }
                            // Date before flag: both fields are volatile, so a reader that sees
                            // the flag true also sees a non-null date.
                            fbProfileLoadingDate = new Date();
                            fbProfileLoaded = true;
                            postToUiThread(() -> onFBProfileLoaded(requestId));
                        } catch (JSONException jsonException) {
                            gameActivity.logDebug("Exception parsing facebook response ", jsonException);
                            execJSPlatformFunction("onFBProfileLoadError", jsonException.getMessage(), requestId);
                        }
                    }
                });

                // fields is passed unchanged as the Graph fields parameter; the picture URL and
                // e-mail are read only when the response contains them.
                Bundle params = new Bundle();
                params.putString("fields", fields);
                request.setParameters(params);
                request.executeAsync();
            } catch (Exception e) {
                // Failures while building or starting the request are reported the same way as
                // response errors.
                gameActivity.logWarn("Error loading facebook profile: " + e.getMessage(), e);
                execJSPlatformFunction("onFBProfileLoadError", e.getMessage(), requestId);
            }
        }
    }

    /**
     * Stops loading, then starts MainActivity with CLEAR_TOP and the UPDATE_APP extra; CLEAR_TOP
     * finishes the activities above an existing MainActivity in the task.
     */
    @JavascriptInterface
    public void updateApp() {
        executeOnUiThread(() -> {
            gameActivity.logDebug("updateApp requested");
            gameActivity.logDebug("logging off to update app");
            Intent i = new Intent(gameActivity, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(Const.UPDATE_APP, true);
            gameActivity.stopLoading();
            gameActivity.startActivity(i);
        });
    }

    /**
     * Both update and reload use the same activity method; true means update, false a plain
     * reload.
     */
    @JavascriptInterface
    public void updateClient() {
        gameActivity.logDebug("updateClient requested");
        executeOnUiThread(() -> gameActivity.reloadClient(true));
    }

    @JavascriptInterface
    public void reloadClient() {
        gameActivity.logDebug("reloadClient requested");
        executeOnUiThread(() -> gameActivity.reloadClient(false));
    }

    /**
     * Logged at once on the JavaScript thread; the UI update is scheduled.
     */
    @JavascriptInterface
    public void updateStatus(String s) {
        log("Status update: " + s);
        executeOnUiThread(() -> gameActivity.updateStatus(s));
    }

    @JavascriptInterface
    public void updateProgress(int progress) {
        executeOnUiThread(() -> gameActivity.updateProgress(progress));
    }

    /**
     * started is set right away on the calling thread, while showWebView is only queued, so
     * isStarted can be true briefly before the WebView is shown.
     */
    @JavascriptInterface
    public void onStarted() {
        postToUiThread(gameActivity::showWebView);
        started = true;
    }

    @JavascriptInterface
    public boolean isGooglePlayStoreAvailable() {
        return gameActivity.isGooglePlayStoreAvailable();
    }

    @JavascriptInterface
    public void openGooglePlayStore() {
        postToUiThread(gameActivity::openGooglePlayStore);
    }

    @Nullable
    @JavascriptInterface
    public String getInstallerPackageName() {
        return gameActivity.getInstallerPackageName();
    }

    /**
     * The message is only logged; the page is reloaded on a later UI turn.
     */
    @JavascriptInterface
    public void onLoadError(String message) {
        gameActivity.logDebug("onLoadError " + message);
        postToUiThread(gameActivity::reload);
    }

    /**
     * Failures are logged and swallowed, so JavaScript gets no signal that the save failed.
     */
    @JavascriptInterface
    public void saveSetting(String key, String value) {
        try {

            gameActivity.getPrefs().saveSetting(key, value);

        } catch (Exception e) {
            gameActivity.logWarn("Error saving setting " + key + ": " + e.getMessage(), e);
        }
    }

    /**
     * Falls back to def when reading the setting throws.
     */
    @Nullable
    @JavascriptInterface
    public String getSetting(String key, String def) {

        try {
            return gameActivity.getPrefs().getSetting(key, def);

        } catch (Exception e) {
            gameActivity.logWarn("Error getting setting " + key + ": " + e.getMessage(), e);
            return def;
        }
    }

    /**
     * Raw standard offset in milliseconds, ignoring daylight saving, unlike the whole-hour
     * timezone field in the login and profile payloads; +05:30 gives 19,800,000.
     */
    @JavascriptInterface
    public int getTimezoneOffset() {
        return TimeZone.getDefault().getRawOffset();
    }

    @JavascriptInterface
    public String getLocale() {
        return Prefs.getLocale();
    }

    /**
     * Returns a fresh random UUID at once and delivers the outcome later through onFBRequestDone
     * under that id. After onDestroy the id is still returned, but no request is sent, so no
     * callback follows.
     */
    @NonNull
    @JavascriptInterface
    public String fbGraphApiRequest(String graphPath, String params, String httpMethod) {
        final String requestId = UUID.randomUUID().toString();

        if (isDestroyed()) {
            return requestId;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // params is a JSON object string; invalid or blank input sends the request with no
        // parameters.
        Bundle reqParams = parseJsonStringToBundle(params);
        // Any method string other than post or delete (compared case-insensitively), including
        // null, falls back to GET.
        HttpMethod method = HttpMethod.GET;
        if ("post".equalsIgnoreCase(httpMethod)) {
            method = HttpMethod.POST;
        } else if ("delete".equalsIgnoreCase(httpMethod)) {
            method = HttpMethod.DELETE;
        }

        gameActivity.logDebug("Executing fbGraphApiRequest: " + graphPath + " params: " + (params == null ? "" : params));

        // The lambda captures requestId, so the response and every page after it are reported
        // under the original id.
        GraphRequest.Callback callback = response -> onFBRequestDone(requestId, response);

        new GraphRequest(accessToken, graphPath, reqParams, method, callback).executeAsync();

        return requestId;
    }

    /**
     * Walks paged results. While a response has a NEXT page, the current page goes to
     * onFBRequestPagedResponse, and the next request is sent with this same method as its
     * callback. The last page arrives as onFBRequestDone, so the page sees zero or more paged
     * responses followed by a single done or error, unless the bridge is destroyed in between.
     */
    private void onFBRequestDone(String requestId, GraphResponse response) {

        if (isDestroyed()) {
            return;
        }

        if (response.getError() != null) {
            // Error details are sent as strings, in this order: code, message, subcode, type.
            execJSPlatformFunction("onFBRequestError", requestId,
                    String.valueOf(response.getError().getErrorCode()),
                    response.getError().getErrorMessage(),
                    String.valueOf(response.getError().getSubErrorCode()),
                    response.getError().getErrorType());
        } else {
            final GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            if (next != null) {
                if (response.getJSONObject() != null) {
                    execJSPlatformFunction("onFBRequestPagedResponse", requestId, response.getJSONObject().toString());
                } else if (response.getJSONArray() != null) {
                    execJSPlatformFunction("onFBRequestPagedResponse", requestId, response.getJSONArray().toString());
                } else {
                    // -100 marks an empty body on a page that still had a next link; paging stops
                    // here and that next page is never fetched.
                    execJSPlatformFunction("onFBRequestError", requestId,
                            "-100",
                            "Empty response",
                            "-100",
                            ""
                    );
                    return;
                }

                next.setCallback(nextResponse -> onFBRequestDone(requestId, nextResponse));
                next.executeAsync();
            } else if (response.getJSONObject() != null) {
                execJSPlatformFunction("onFBRequestDone", requestId, response.getJSONObject().toString());
            } else if (response.getJSONArray() != null) {
                execJSPlatformFunction("onFBRequestDone", requestId, response.getJSONArray().toString());
            } else {
                // -101 marks an empty final page.
                execJSPlatformFunction("onFBRequestError", requestId,
                        "-101",
                        "Empty response",
                        "-101",
                        ""
                );
            }
        }
    }

    /**
     * Marks the game ready; from now on onBackPressed, onPaused, onResumed, onFcmTokenUpdated and
     * onConsentState forward to JavaScript.
     */
    @JavascriptInterface
    public void onInitialized() {
        log("game initialized");
        this.initialized = true;
    }

    /**
     * Checks the activity's own destroyed state, which is separate from this bridge's flag.
     * Playback errors are logged and not passed back to JavaScript.
     */
    @JavascriptInterface
    public void playSound(int soundId, float volume, int loop) {
        if (gameActivity.isActivityDestroyed()) {
            return;
        }

        try {
            gameActivity.playSound(soundId, volume, loop);
        } catch (Exception e) {
            gameActivity.logDebug("Exception playing sound " + soundId, e);
        }
    }

    @Deprecated
    @JavascriptInterface
    public void stopSound(int soundId) {
        if (gameActivity.isActivityDestroyed()) {
            return;
        }

        gameActivity.stopSound(soundId);
    }

    /**
     * Fetches the current token asynchronously. On success it is stored in prefs, on failure it is
     * only logged, and in both cases the page is notified through onFcmTokenUpdated, which carries
     * no token.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void refreshFcmToken() {
        if (gameActivity.isActivityDestroyed()) {
            return;
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                gameActivity.getPrefs().updateFcmToken(task.getResult());
            } else {
                final String errMessage = task.getException() != null ? task.getException().getMessage() : "unknown";
                gameActivity.logWarn("Error refreshing FCM token: " + errMessage);
            }
            onFcmTokenUpdated();
        });
    }

    /**
     * When the game has not yet called onInitialized, the notification is dropped with a warning
     * and is not replayed later.
     */
    @SuppressWarnings("unused")
    public void onFcmTokenUpdated() {
        if (gameActivity.isActivityDestroyed()) {
            return;
        }

        if (initialized) {
            execJSPlatformFunction("onFcmTokenUpdated");
        } else {
            gameActivity.logWarn("Game not initialized on fcm token updated");
        }
    }

    /**
     * Subscription runs asynchronously, and its result is not reported to JavaScript.
     */
    @JavascriptInterface
    public void subscribeToFcmTopic(String topic) {
        if (gameActivity.isActivityDestroyed()) {
            return;
        }

        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    @JavascriptInterface
    public void unsubscribeFromFcmTopic(String topic) {
        if (gameActivity.isActivityDestroyed()) {
            return;
        }

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    /**
     * Reads the system-wide Configuration from Resources.getSystem. mcc and mnc are 0 when unknown
     * and are then left out; otherwise they are zero-padded to three digits, so mcc 1 becomes 001
     * and mnc 26 becomes 026. colorMode is added only on API 26 and up. A failure keeps the keys
     * added so far.
     */
    @NonNull
    @JavascriptInterface
    public String getDeviceConfiguration() {
        JSONObject metrics = new JSONObject();
        try {
            Configuration configuration = Resources.getSystem().getConfiguration();
            if (configuration.mcc > 0) {
                metrics.put("mcc", String.format(Locale.US, "%03d", configuration.mcc));
            }

            if (configuration.mnc > 0) {
                metrics.put("mnc", String.format(Locale.US, "%03d", configuration.mnc));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                metrics.put("colorMode", configuration.colorMode);
            }

            metrics.put("densityDpi", configuration.densityDpi);
            metrics.put("orientation", configuration.orientation);
            metrics.put("uiMode", configuration.uiMode);
            metrics.put("keyboard", configuration.keyboard);
            metrics.put("keyboardHidden", configuration.keyboardHidden);
            metrics.put("hardKeyboardHidden", configuration.hardKeyboardHidden);
            metrics.put("navigation", configuration.navigation);
            metrics.put("navigationHidden", configuration.navigationHidden);

            metrics.put("screenHeightDp", configuration.screenHeightDp);
            metrics.put("screenWidthDp", configuration.screenWidthDp);
            metrics.put("screenLayout", configuration.screenLayout);
            metrics.put("fontScale", configuration.fontScale);
            metrics.put("touchscreen", configuration.touchscreen);
            metrics.put("smallestScreenWidthDp", configuration.smallestScreenWidthDp);

        } catch (Exception e) {
            gameActivity.logWarn("Error getting device configuration: " + e.getMessage(), e);
        }

        return metrics.toString();
    }

    /**
     * Passes every field to the activity on the UI thread; the outcome comes back through
     * onShareResult with the same requestId.
     */
    @JavascriptInterface
    public void share(String title,
                      String type,
                      String subject,
                      String text,
                      String html,
                      String png,
                      String name,
                      String requestId) {
        postToUiThread(() -> gameActivity.share(title, type, subject, text, html, png, name, requestId));
    }

    /**
     * The posted runnable runs on the UI thread, so execJS inside it evaluates at once instead of
     * posting a second time.
     */
    @SuppressWarnings("unused")
    public void onShareResult(String requestId, String result, String message) {
        postToUiThread(() -> execJSPlatformFunction("onShareResult", requestId, result, message));
    }

    /**
     * Returns the raw ConnectionResult code, where 0 means services are available.
     */
    @JavascriptInterface
    public int isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(gameActivity.getApplicationContext());
    }

    /**
     * Same check, but against a minimum services version.
     */
    @JavascriptInterface
    public int isGooglePlayServicesVersionAvailable(int apkVersion) {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(gameActivity.getApplicationContext(), apkVersion);
    }

    /**
     * Starts the platform's resolution flow from the activity; this method reports no outcome to
     * JavaScript.
     */
    @JavascriptInterface
    public void makeGooglePlayServicesAvailable() {
        postToUiThread(() -> GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(gameActivity));
    }

    @JavascriptInterface
    public boolean isBillingReady() {
        return gameActivity.getBillingManager().isReady();
    }

    /**
     * Serializes the manager's status with the listener's JSON helper.
     */
    @NonNull
    @JavascriptInterface
    public String getBillingStatus() {
        return billingListener.toJson(gameActivity.getBillingManager().getStatus());
    }

    /**
     * Connect and disconnect are queued on the UI thread; the connection callbacks arrive through
     * the billing listener.
     */
    @JavascriptInterface
    public void connectBillingService() {
        postToUiThread(() -> gameActivity.getBillingManager().connect());
    }

    @JavascriptInterface
    public void disconnectBillingService() {
        postToUiThread(() -> gameActivity.getBillingManager().disconnect());
    }

    @Deprecated
    @JavascriptInterface
    public void acknowledgePurchase(String jsRequestId, String purchaseToken) {
        postToUiThread(() -> gameActivity.getBillingManager().acknowledgePurchase(jsRequestId, purchaseToken));
    }

    /**
     * Queued on the UI thread; jsRequestId is handed to the manager so the reply can be matched to
     * this request.
     */
    @JavascriptInterface
    public void consumeAsync(String jsRequestId, String purchaseToken) {
        postToUiThread(() -> gameActivity.getBillingManager().consumeAsync(jsRequestId, purchaseToken));
    }

    /**
     * The manager receives productType before productId, the reverse of this method's parameter
     * order; every other argument keeps its position.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void launchBillingFlowV2(String jsRequestId,
                                    String productId,
                                    String productType,
                                    String offerToken,
                                    String obfuscatedAccountId,
                                    String obfuscatedProfileId,
                                    String oldPurchaseToken,
                                    Integer replacementMode) {
        postToUiThread(() -> gameActivity.getBillingManager().launchBillingFlow(jsRequestId, productType, productId, offerToken, obfuscatedAccountId, obfuscatedProfileId, oldPurchaseToken, replacementMode));
    }

    @JavascriptInterface
    public void queryPurchases(String jsRequestId, String productType) {
        // alias of queryPurchasesAsync
        queryPurchasesAsync(jsRequestId, productType);
    }

    @JavascriptInterface
    public void queryPurchasesAsync(String jsRequestId, String productType) {
        postToUiThread(() -> gameActivity.getBillingManager().queryPurchasesAsync(jsRequestId, productType));
    }

    /**
     * Parses the product list on the calling thread before queuing the query, for example
     * [{"productId":"p1","productType":"inapp"}]. If an element lacks either key, or the input is
     * not a JSON array, no query is sent. The page then gets onAndroidBillingError, followed by
     * onAndroidProductDetailsAsync with ERROR and a null list. An empty array is queried as an
     * empty list.
     */
    @JavascriptInterface
    public void queryProductDetailsAsync(String jsRequestId, String productsJsonString) {
        try {
            final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            final JSONArray jsonProducts = new JSONArray(productsJsonString);
            for (int i = 0; i < jsonProducts.length(); i++) {
                JSONObject jsonProduct = jsonProducts.getJSONObject(i);
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(jsonProduct.getString("productId"))
                        .setProductType(jsonProduct.getString("productType"))
                        .build());
            }

            postToUiThread(() -> gameActivity.getBillingManager().queryProductDetailsAsync(jsRequestId, products));
        } catch (JSONException e) {
            billingListener.onBillingException(jsRequestId, e);
            billingListener.onProductDetailsAsync(jsRequestId, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
        }
    }

    /**
     * With remove true, the stored script is cleared, so a later call returns null until execJS
     * records another one.
     */
    @JavascriptInterface
    public String getLastJSCommand(boolean remove) {
        final String last = this.lastJSCommand;
        if (remove) {
            this.lastJSCommand = null;
        }
        return last;
    }

    /**
     * The answer comes only through onConsentState, which stays silent until onInitialized, so
     * earlier calls get no reply.
     */
    @JavascriptInterface
    public void getConsentState() {
        postToUiThread(() -> onConsentState(gameActivity.getConsentState()));
    }

    @JavascriptInterface
    public void showConsentForm() {
        postToUiThread(gameActivity::showConsentForm);
    }

    /**
     * Forwards the state, serialized with toJsonString(false), only after onInitialized; before
     * that it is dropped.
     */
    public void onConsentState(@NonNull ConsentState consentState) {
        if (initialized) {
            execJSPlatformFunction("onConsentState", consentState.toJsonString(false));
        }
    }

//------ AdMob ------//

    JSONObject toJson(RewardedAd rewardedAd) {
        // The nested helpers return null for missing parts, and JSONObject.put with a null value
        // removes the key, so a missing reward, metadata or response info simply leaves that field
        // out.
        JSONObject json = new JSONObject();
        try {
            json.put("adUnitId", rewardedAd.getAdUnitId());
            json.put("rewardedItem", toJson(rewardedAd.getRewardItem()));
            json.put("adMetadata", toJson(rewardedAd.getAdMetadata()));
            json.put("responseInfo", toJson(rewardedAd.getResponseInfo()));
        } catch (JSONException e) {
            gameActivity.logWarn("Error serializing RewardedAd: " + e.getMessage(), e);
        }
        return json;
    }

    JSONObject toJson(InterstitialAd interstitialAd) {
        // Interstitial ads carry only the ad unit id and the response info.
        JSONObject json = new JSONObject();
        try {
            json.put("adUnitId", interstitialAd.getAdUnitId());
            json.put("responseInfo", toJson(interstitialAd.getResponseInfo()));
        } catch (JSONException e) {
            gameActivity.logWarn("Error serializing InterstitialAd: " + e.getMessage(), e);
        }
        return json;
    }

    JSONObject toJson(ResponseInfo responseInfo) {
        // Returns null rather than an empty object, so the callers' put calls leave the key out.
        if (responseInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", responseInfo.getResponseId());
            json.put("mediationAdapterClassName", responseInfo.getMediationAdapterClassName());
        } catch (JSONException e) {
            gameActivity.logWarn("Error serializing ResponseInfo: " + e.getMessage(), e);
        }
        return json;
    }

    JSONObject toJson(RewardItem rewardItem) {
        if (rewardItem == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", rewardItem.getType());
            json.put("amount", rewardItem.getAmount());
        } catch (JSONException e) {
            gameActivity.logWarn("Error serializing RewardedAd: " + e.getMessage(), e);
        }
        return json;
    }

    JSONObject toJson(AdError adError) {
        // cause is serialized by calling this method again until getCause returns null, so a chain
        // of causes becomes nested objects.
        if (adError == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("code", adError.getCode());
            json.put("cause", toJson(adError.getCause()));
            json.put("message", adError.getMessage());
            json.put("domain", adError.getDomain());
        } catch (JSONException e) {
            gameActivity.logWarn("Error serializing AdError: " + e.getMessage(), e);
        }
        return json;
    }

    JSONObject toJson(AdValue adValue) {
        // valueMicros is in millionths of the currency unit; 1,500,000 means 1.5.
        if (adValue == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("precisionType", adValue.getPrecisionType());
            json.put("currencyCode", adValue.getCurrencyCode());
            json.put("valueMicros", adValue.getValueMicros());
        } catch (JSONException e) {
            gameActivity.logWarn("Error serializing AdValue: " + e.getMessage(), e);
        }
        return json;
    }

    /**
     * Each value goes through JSONObject.wrap; a failure on one key is logged, and the loop
     * continues with the remaining keys.
     */
    JSONObject toJson(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                gameActivity.logWarn("Error serializing Bundle: " + e.getMessage(), e);
            }
        }
        return json;
    }

    /**
     * One array element per adapter, shaped as {adapter, status: {state, description, latency}},
     * with state being the enum name such as READY. If building an element fails partway, the
     * partial element is still appended.
     */
    JSONArray toJson(InitializationStatus status) {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, AdapterStatus> entry : status.getAdapterStatusMap().entrySet()) {
            JSONObject adapterStatus = new JSONObject();
            try {
                adapterStatus.put("adapter", entry.getKey());
                AdapterStatus adStatus = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("state", adStatus.getInitializationState().name());
                json.put("description", adStatus.getDescription());
                json.put("latency", adStatus.getLatency());
                adapterStatus.put("status", json);
            } catch (JSONException e) {
                gameActivity.logWarn("Error assembling mobile ads initialization status: " + e.getMessage(), e);
            }

            jsonArray.put(adapterStatus);
        }

        return jsonArray;
    }

    /**
     * Unlike the lifecycle events, this is not gated on onInitialized.
     */
    public void onAdMobInitializationStatus(InitializationStatus status) {
        execJSPlatformFunction("onAdMobInitializationStatus", toJson(status).toString());
    }

    @JavascriptInterface
    public void initializeAdMob() {
        postToUiThread(gameActivity::initializeAdMob);
    }

//------ end of AdMob ------//

//------ AdMob Rewarded Ads ------//

    @JavascriptInterface
    public void loadAdMobRewardedAd(String adUnitKey, String requestId) {
        // The activity takes requestId before adUnitKey, the reverse of this method's parameter
        // order.
        postToUiThread(() -> gameActivity.loadAdMobRewardedAd(requestId, adUnitKey));
    }

    @JavascriptInterface
    public void unloadAdMobRewardedAd(String adUnitKey) {
        // The removal is queued on the UI thread, and no reply is sent to JavaScript.
        postToUiThread(() -> gameActivity.getAdMobLoadedRewardedAds().remove(adUnitKey));
    }

    public void onAdMobRewardedAdLoaded(String requestId, RewardedAd rewardedAd) {
        execJSPlatformFunction("onAdMobRewardedAdLoaded", requestId, toJson(rewardedAd).toString());
    }

    public void onAdMobRewardedAdLoadError(String requestId, String adUnitKey, LoadAdError loadAdError) {
        // LoadAdError goes through the AdError overload, so its code, message, domain and cause
        // chain are sent.
        execJSPlatformFunction("onAdMobRewardedAdLoadError", requestId, adUnitKey, toJson(loadAdError).toString());
    }

    public void onAdMobRewardedAdMetadataChanged(RewardedAd rewardedAd) {
        execJSPlatformFunction("onAdMobRewardedAdMetadataChanged", toJson(rewardedAd).toString());
    }

    public void onAdMobRewardedAdPaidEvent(String requestId, RewardedAd rewardedAd, AdValue adValue) {
        // Sends the ad description and the paid value as two separate JSON strings.
        execJSPlatformFunction("onAdMobRewardedAdPaidEvent", requestId, toJson(rewardedAd).toString(), toJson(adValue).toString());
    }

    @JavascriptInterface
    public void showAdMobRewardedAd(String adUnitKey, String requestId, String userId, String customData) {
        postToUiThread(() -> gameActivity.showAdMobRewardedAd(requestId, adUnitKey, userId, customData));
    }

    public void onAdMobRewardedAdShowed(String requestId, RewardedAd rewardedAd) {
        execJSPlatformFunction("onAdMobRewardedAdShowed", requestId, toJson(rewardedAd).toString());
    }

    public void onAdMobRewardedAdFailedToShow(String requestId, String adUnitKey, AdError adError) {
        execJSPlatformFunction("onAdMobRewardedAdFailedToShow", requestId, adUnitKey, toJson(adError).toString());
    }

    public void onAdMobRewardedAdDismissed(String requestId, RewardedAd rewardedAd) {
        execJSPlatformFunction("onAdMobRewardedAdDismissed", requestId, toJson(rewardedAd).toString());
    }

    public void onAdMobRewardedAdUserRewarded(String requestId, RewardedAd rewardedAd, RewardItem rewardItem) {
        // The reward is serialized inline as {type, amount}; a JSONException leaves whatever
        // fields were already set.
        JSONObject item = new JSONObject();
        try {
            item.put("type", rewardItem.getType());
            item.put("amount", rewardItem.getAmount());
        } catch (JSONException e) {
            gameActivity.logWarn("Error assembling rewarded item: " + e.getMessage(), e);
        }

        execJSPlatformFunction("onAdMobRewardedAdUserRewarded", requestId, toJson(rewardedAd).toString(), item.toString());
    }

//------ end of AdMob Rewarded Ads ------//

//------ AdMob Interstitial Ads ------//

    @JavascriptInterface
    public void loadAdMobInterstitialAd(String adUnitKey, String requestId) {
        // Same argument swap as the rewarded loader: requestId goes before adUnitKey.
        postToUiThread(() -> gameActivity.loadAdMobInterstitialAd(requestId, adUnitKey));
    }

    @JavascriptInterface
    public void unloadAdMobInterstitialAd(String adUnitKey) {
        // Queued on the UI thread like the rewarded unload; no reply is sent.
        postToUiThread(() -> gameActivity.getAdMobLoadedInterstitialAds().remove(adUnitKey));
    }

    public void onAdMobInterstitialAdLoaded(String requestId, InterstitialAd interstitialAd) {
        execJSPlatformFunction("onAdMobInterstitialAdLoaded", requestId, toJson(interstitialAd).toString());
    }

    public void onAdMobInterstitialAdLoadError(String requestId, String adUnitKey, LoadAdError loadAdError) {
        execJSPlatformFunction("onAdMobInterstitialAdLoadError", requestId, adUnitKey, toJson(loadAdError).toString());
    }

    public void onAdMobInterstitialAdPaidEvent(String requestId, InterstitialAd interstitialAd, AdValue adValue) {
        execJSPlatformFunction("onAdMobInterstitialAdPaidEvent", requestId, toJson(interstitialAd).toString(), toJson(adValue).toString());
    }

    @JavascriptInterface
    public void showAdMobInterstitialAd(String adUnitKey, String requestId) {
        postToUiThread(() -> gameActivity.showAdMobInterstitialAd(requestId, adUnitKey));
    }

    public void onAdMobInterstitialAdShowed(String requestId, InterstitialAd interstitialAd) {
        execJSPlatformFunction("onAdMobInterstitialAdShowed", requestId, toJson(interstitialAd).toString());
    }

    public void onAdMobInterstitialAdFailedToShow(String requestId, String adUnitKey, AdError adError) {
        execJSPlatformFunction("onAdMobInterstitialAdFailedToShow", requestId, adUnitKey, toJson(adError).toString());
    }

    public void onAdMobInterstitialAdDismissed(String requestId, InterstitialAd interstitialAd) {
        execJSPlatformFunction("onAdMobInterstitialAdDismissed", requestId, toJson(interstitialAd).toString());
    }

//------ end of AdMob Interstitial Ads ------//

//------ Post notifications permission ------//

    @JavascriptInterface
    public boolean isPostNotificationsPermissionGranted() {
        return gameActivity.isPostNotificationsPermissionGranted();
    }

    @JavascriptInterface
    public void requestPostNotificationsPermission() {
        postToUiThread(gameActivity::requestPostNotificationsPermission);
    }

    public void onPostNotificationsPermission(int result) {
        // Forwards the activity's integer result as a decimal string.
        execJSPlatformFunction("onPostNotificationsPermission", String.valueOf(result));
    }

//------ end of Post notifications permission ------//

//------ SMS Message ------//

    @JavascriptInterface
    public void composeSmsMessage(String phoneNumber, String text) {
        // Queued on the UI thread; no result is reported back to JavaScript.
        postToUiThread(() -> gameActivity.composeSmsMessage(phoneNumber, text));
    }

//------ end of SMS Message ------//

//------ App Version ------//

    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getAppVersion() {
        // Returns the versionCode compiled into the build.
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Relays billing manager callbacks to JavaScript as onAndroid functions, serializing results
     * to JSON strings. After stop, every callback returns at once.
     */
    private class BillingListenerImpl implements BillingListener {
        /**
         * Volatile, so a stop from onDestroy is seen by callbacks running on any thread.
         */
        private volatile boolean stopped = false;

        public BillingListenerImpl() {
        }

        public void stop() {
            stopped = true;
        }

        @Override
        public void onBillingServiceConnected(BillingResult result) {
            if (stopped) {
                return;
            }
            execJSPlatformFunction("onAndroidBillingServiceConnected", toJson(result));
        }

        @Override
        public void onBillingServiceDisconnected(BillingResult result) {
            if (stopped) {
                return;
            }
            execJSPlatformFunction("onAndroidBillingServiceDisconnected", toJson(result));
        }

        @Override
        public void onBillingException(String jsRequestId, Exception e) {
            if (stopped) {
                return;
            }
            gameActivity.logDebug("Billing exception", e);
            // Sends the full stack trace string rather than only the message.
            execJSPlatformFunction("onAndroidBillingError", jsRequestId, Log.getStackTraceString(e));
        }

        @Override
        public void onBillingResult(String jsRequestId, BillingResult result) {
            if (stopped) {
                return;
            }
            execJSPlatformFunction("onAndroidBillingResult", jsRequestId, toJson(result));
        }

        @Override
        public void onAcknowledgePurchase(String jsRequestId, String purchaseToken, BillingResult result) {
            if (stopped) {
                return;
            }
            execJSPlatformFunction("onAndroidAcknowledgePurchase", jsRequestId, purchaseToken, toJson(result));
        }

        @Override
        public void onConsumeAsync(String jsRequestId, String purchaseToken, BillingResult result) {
            if (stopped) {
                return;
            }
            execJSPlatformFunction("onAndroidConsumeAsync", jsRequestId, purchaseToken, toJson(result));
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
            if (stopped) {
                return;
            }
            // purchases may be null, and it reaches JavaScript as null.
            execJSPlatformFunction("onAndroidPurchasesUpdated", toJson(result), toJson(purchases));
        }

        @Override
        public void onPurchases(String jsRequestId, BillingResult result, List<Purchase> purchases) {
            if (stopped) {
                return;
            }
            execJSPlatformFunction("onAndroidPurchases", jsRequestId, toJson(result), toJson(purchases));
        }

        @Override
        public void onProductDetailsAsync(String jsRequestId, BillingResult result, @Nullable QueryProductDetailsResult queryProductDetailsResult) {
            if (stopped) {
                return;
            }
            final List<ProductDetails> productsList = queryProductDetailsResult != null ? queryProductDetailsResult.getProductDetailsList() : null;
            try {
                execJSPlatformFunction("onAndroidProductDetailsAsync", jsRequestId, toJson(result), productDetailsToJson(productsList));
            } catch (JSONException e) {
                onBillingException(jsRequestId, e);
                onProductDetailsAsync(jsRequestId, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
            }
        }

        /**
         * A null list gives null, which JavaScript receives as null; otherwise the result is an
         * array with one object per product.
         */
        public String productDetailsToJson(List<ProductDetails> productDetailsList) throws JSONException {
            if (productDetailsList == null) {
                return null;
            }

            final JSONArray result = new JSONArray();
            for (ProductDetails productDetails : productDetailsList) {
                result.put(toJsonObject(productDetails));
            }

            return result.toString();
        }

        /**
         * Each object holds only the offer kinds the product has: oneTimePurchaseOfferDetails when
         * present and subscriptionOfferDetails when present. Prices are in micros, so 1,990,000 is
         * a price of 1.99.
         */
        public JSONObject toJsonObject(ProductDetails productDetails) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("productType", productDetails.getProductType());
            json.put("productId", productDetails.getProductId());
            json.put("name", productDetails.getName());
            json.put("title", productDetails.getTitle());
            json.put("description", productDetails.getDescription());

            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                JSONObject offerDetails = new JSONObject();
                offerDetails.put("formattedPrice", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                offerDetails.put("priceAmountMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                offerDetails.put("priceCurrencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                json.put("oneTimePurchaseOfferDetails", offerDetails);
            }

            if (productDetails.getSubscriptionOfferDetails() != null) {
                JSONArray offerDetails = new JSONArray();
                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : productDetails.getSubscriptionOfferDetails()) {
                    JSONObject offerDetailsJson = new JSONObject();
                    offerDetailsJson.put("offerToken", subscriptionOfferDetails.getOfferToken());
                    final JSONArray offerTags = new JSONArray();
                    for (String tag : subscriptionOfferDetails.getOfferTags()) {
                        offerTags.put(tag);
                    }
                    offerDetailsJson.put("offerTags", offerTags);
                    // Each offer's phases keep their list order and are nested as
                    // pricingPhases.pricingPhaseList.
                    ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                    JSONObject pricingPhasesJson = new JSONObject();
                    JSONArray pricingPhasesArray = new JSONArray();
                    for (ProductDetails.PricingPhase pricingPhase : pricingPhases.getPricingPhaseList()) {
                        JSONObject pricingPhaseJson = new JSONObject();
                        pricingPhaseJson.put("billingCycleCount", pricingPhase.getBillingCycleCount());
                        pricingPhaseJson.put("billingPeriod", pricingPhase.getBillingPeriod());
                        pricingPhaseJson.put("formattedPrice", pricingPhase.getFormattedPrice());
                        pricingPhaseJson.put("priceAmountMicros", pricingPhase.getPriceAmountMicros());
                        pricingPhaseJson.put("priceCurrencyCode", pricingPhase.getPriceCurrencyCode());
                        pricingPhaseJson.put("recurrenceMode", pricingPhase.getRecurrenceMode());
                        pricingPhasesArray.put(pricingPhaseJson);
                    }
                    pricingPhasesJson.put("pricingPhaseList", pricingPhasesArray);

                    offerDetailsJson.put("pricingPhases", pricingPhasesJson);
                    offerDetails.put(offerDetailsJson);
                }

                json.put("subscriptionOfferDetails", offerDetails);
            }

            return json;
        }

        /**
         * Each element is the purchase's original JSON stored as a string, so the page gets an
         * array of strings, each needing a second parse.
         */
        public String toJson(@Nullable List<Purchase> purchases) {
            if (purchases == null) {
                return null;
            }

            final JSONArray result = new JSONArray();
            for (Purchase purchase : purchases) {
                result.put(purchase.getOriginalJson());
            }

            return result.toString();
        }

        /**
         * null gives {}; if building the JSON fails, a hand-formatted object with the same two
         * fields is returned instead.
         */
        public String toJson(BillingResult result) {
            if (result == null) {
                return "{}";
            }

            try {
                final JSONObject resultObject = new JSONObject();
                resultObject.put("responseCode", result.getResponseCode());
                resultObject.put("debugMessage", result.getDebugMessage());
                return resultObject.toString();
            } catch (JSONException ignored) {
                return String.format("{\n    \"responseCode\": %s,\n    \"debugMessage\": \"%s\"\n}\n",
                        result.getResponseCode(),
                        result.getDebugMessage()
                );
            }
        }
    }
}
