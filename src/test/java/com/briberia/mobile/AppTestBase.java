/*
 * Gives each Robolectric test a reset device and shared helpers for driving the login and game
 * activities. The @Before step wipes static state that persists from one test to the next: the
 * recorded scripts, the Facebook token and profile trackers, the device accounts, the referrer,
 * the billing catalogue and the external log writer. The page helper calls the bridge the way the
 * web page does, on a worker thread, and then lets the main looper run whatever that call posted.
 * scripts and lastScript let a test read back every script the app evaluated in the WebView.
 */
package com.briberia.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import androidx.credentials.CredentialManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Starts each test on a fresh device: no accounts, no referrer, an empty billing catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
    protected Application app;

    /** Keeps every script that a WebView evaluates, so a test sees all the calls into the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static, so it is shared by every WebView and kept from one test to the next;
         * freshDevice clears it before each test.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            // The script is recorded first and then handed to the shadow, so the normal shadow
            // behaviour still runs.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void freshDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every reset below happens before the test builds any activity. The two tracker
        // collections are private, so they are reached through reflection.
        RecordingWebView.SCRIPTS.clear();
        ((Collection<?>) staticField(AccessToken.class, "TRACKERS").get(null)).clear();
        ((Collection<?>) staticField(Profile.class, "TRACKERS").get(null)).clear();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        LoginManager.setDeviceAccount(null, null);
        CredentialManager.setDeviceGoogleIdToken(null);
        InstallReferrerClient.setReferrerDetails(null);
        // With no arguments, setCatalogue leaves the catalogue empty.
        BillingClient.setCatalogue();
        // Clears the private singleton field of ExternalLogWriter, so no instance from an earlier
        // test stays in it.
        staticField(ExternalLogWriter.class, "instance").set(null, null);
    }

    /**
     * Looks up a declared field, even a private one, and makes it accessible. With a null target,
     * get and set act on the static value.
     */
    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void idle() {
        // Runs every task already queued on the paused main looper, which is how Robolectric
        // carries out posted UI work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that a background thread posts. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles, checks the condition and then sleeps 10 ms. Up to 500 rounds give the
        // condition at least about five seconds before the test fails, and the sleep gives a
        // background thread time to post more work.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    protected Prefs prefs() {
        return new Prefs(app);
    }

    /** A Google ID token as the device's account hands it out, expiring at expSeconds. */
    protected static String jwt(long expSeconds) {
        // iat is set one hour before exp, so jwt(inOneHour()) yields a token issued now that stays
        // valid for an hour.
        String payload = "{\"iat\":" + (expSeconds - 3600) + ",\"exp\":" + expSeconds
                + ",\"email\":\"ana@example.com\",\"sub\":\"1042\",\"given_name\":\"Ana\",\"name\":\"Ana Horvat\"}";
        // Only the middle segment is encoded; the header and signature segments are fixed text.
        // URL_SAFE, NO_WRAP and NO_PADDING produce the unpadded base64url form that JWT segments
        // use.
        return "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
    }

    protected static long inOneHour() {
        // The result is in seconds, matching the exp claim: now/1000 + 3600.
        return System.currentTimeMillis() / 1000 + 3600;
    }

    protected static AccessToken facebookToken(long expiresAtMillis) {
        // The permission sets are: granted public_profile, declined email, and no expired ones.
        // The data-access expiry comes one second after the token expiry.
        return new AccessToken("fb-token", Set.of("public_profile"), Set.of("email"), Set.of(),
                new Date(expiresAtMillis), new Date(expiresAtMillis + 1000));
    }

    protected static Profile facebookProfile() {
        return new Profile("7001", "Ana", null, "Horvat", "Ana Horvat");
    }

    protected static ActivityController<MainActivity> launchMain(Intent intent) {
        // setup() runs create, start, resume and visible; idle then runs whatever those steps
        // posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the game as MainActivity does after a sign-in of the given type. */
    protected ActivityController<GameActivity> startGame(String loginType, Bundle extras) {
        // The extras are added on top of loginType, so a bundle carrying its own loginType key
        // would replace it.
        Intent intent = new Intent(app, GameActivity.class).putExtra("loginType", loginType);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected static WebView webView(Activity game) {
        return game.findViewById(R.id.webView);
    }

    protected static JSBridge bridge(Activity game) {
        // Fetches the object that the activity registered under the JavaScript name AndroidBridge,
        // the same one the page calls.
        return (JSBridge) shadowOf(webView(game)).getJavascriptInterface("AndroidBridge");
    }

    /** Makes a bridge call the way the page does: on a background thread, then the main looper runs. */
    protected static void page(Runnable call) throws InterruptedException {
        // Joining before idle keeps the order fixed: the bridge method finishes on its own thread,
        // then the main-thread work it posted runs.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    /** The scripts evaluated in the page so far, newest last. */
    protected static List<String> scripts() {
        return RecordingWebView.SCRIPTS;
    }

    protected static String lastScript() {
        return scripts().isEmpty() ? null : scripts().get(scripts().size() - 1);
    }

    protected void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package with the shadow PackageManager so that lookups for it succeed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest is a plain GET with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    protected static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net error " + code; }
        };
    }

    protected static String call(String function, String arguments) {
        // Builds the exact script text the app is expected to evaluate, so tests compare whole
        // strings. The arguments are inserted as already-quoted text.
        return "cardmaster.Platform.instance[\"" + function + "\"](" + arguments + ")";
    }
}
