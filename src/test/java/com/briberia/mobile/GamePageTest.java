/*
 * Drives GameActivity through its WebView and its JavaScript bridge, checking what the page
 * receives from the device and what the device does when the page asks. Each test starts the game
 * with a login type and optional launch extras. It then either calls the WebViewClient and
 * WebChromeClient callbacks directly or calls bridge methods through page. The outcome is read
 * from the loaded URL, the recorded scripts, the next started intent, views or preferences. Some
 * tests set private fields of the activity by reflection to simulate elapsed pause time or a past
 * crash.
 */
package com.briberia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

/** The game page and what it reads and does on the device. */
public class GamePageTest extends AppTestBase {
    /**
     * Every game URL checked here starts with this prefix; the width, then the height, follow the
     * trailing screenWidth=.
     */
    private static final String GAME_URL = "https://www.game-portal.example/mobile/tablic40/index.html?clientType=TABLIC&screenWidth=";

    private static Intent nextIntent(GameActivity game) {
        return nextStarted(game);
    }

    /**
     * Writes a private field declared on the object's own class. The tests use it to move
     * pauseTime into the past or to reset crashed without waiting.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void gameLoadsWithScreenSizeLessSafeAreaAndLaunchData() throws Exception {
        Bundle extras = new Bundle();
        Bundle notification = new Bundle();
        notification.putString(FcmConstants.PARAM_TYPE, "GIFT_GOLD");
        extras.putBundle(Const.NOTIFICATION_BUNDLE, notification);
        extras.putString(Const.TARGET_QUERY, "from=9");
        extras.putString(Const.DATA_URI, "room=5");
        ActivityController<GameActivity> controller = startGame(LoginType.PLAIN, extras);
        GameActivity game = controller.get();
        View root = game.findViewById(android.R.id.content);
        String url = shadowOf(webView(game)).getLastLoadedUrl();
        // The first load carries the root view's size, the API level and the locale. After those
        // come a notification flag with its type, an app-link flag with its query, and a data-URI
        // flag with its query.
        assertEquals(GAME_URL + root.getWidth() + "&screenHeight=" + root.getHeight() + "&android_api_level=35&lang=en_US"
                + "&android_notification=true&droid_not_type=GIFT_GOLD&app_links_notification=true&from=9&data_uri=true&room=5", url);
        assertEquals("Loading the game…", ((TextView) game.findViewById(R.id.statusText)).getText().toString());
        // The page stays hidden behind the progress bar until the bridge reports onStarted.
        assertEquals(View.GONE, webView(game).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.progressBar).getVisibility());

        page(() -> bridge(game).onStarted());
        assertEquals(View.VISIBLE, webView(game).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.progressBar).getVisibility());

        // Applies system-bar insets of 30 left, 20 top, 10 right and 40 bottom to the root view.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), android.graphics.Insets.of(30, 20, 10, 40)).build());
        controller.pause();
        // Moves the pause eleven minutes into the past, so the resume behaves as it would after a
        // long pause.
        setField(game, "pauseTime", System.currentTimeMillis() - 11 * 60_000L);
        controller.resume();
        idle();
        // The reload uses the size less the insets: width less 30+10=40, height less 20+40=60. All
        // launch data is dropped, so that data reaches the page only on the first load.
        assertEquals(GAME_URL + (root.getWidth() - 40) + "&screenHeight=" + (root.getHeight() - 60)
                + "&android_api_level=35&lang=en_US", shadowOf(webView(game)).getLastLoadedUrl());
    }

    @Test
    public void failedTitleOrMainFrameReloadsAndTheSeventhReloadLogsOff() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        WebView view = webView(game);
        String url = shadowOf(view).getLastLoadedUrl();
        // A page titled as unavailable counts as a failed load. The status text changes at once,
        // but the reload waits 500 ms.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Service Not Available");
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals("Error loading the game. Trying again…", ((TextView) game.findViewById(R.id.statusText)).getText().toString());
        assertEquals(0, shadowOf(view).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, shadowOf(view).getReloadInvocations());

        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        // An error on a subresource such as an image is ignored; only the main-frame error below
        // counts as a failure.
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://cdn.example/a.png", false), error(-2));
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        shadowOf(view).getWebViewClient().onReceivedError(view, request(url, true), error(-2));
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, shadowOf(view).getReloadInvocations());

        // Two failures have happened so far, and the five onLoadError calls bring the count to
        // seven. A reload count of six shows that the first six failures reloaded, while the
        // seventh sent the player back to the login screen instead.
        page(() -> {
            for (int i = 0; i < 5; i++) {
                bridge(game).onLoadError("page error");
            }
        });
        Intent logOff = nextIntent(game);
        assertEquals(MainActivity.class.getName(), logOff.getComponent().getClassName());
        // The log-off carries auto-login type NONE and the toast text for the login screen to
        // show.
        assertEquals(LoginType.NONE, logOff.getStringExtra(Const.AUTO_LOGIN_TYPE));
        assertEquals("Unable to connect. Please try again later.", logOff.getStringExtra(Const.TOAST_MESSAGE));
        assertEquals(6, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void sslErrorAsksTheUserAndCancelReloads() {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        WebView view = webView(game);
        boolean[] cancelled = {false};
        // Only cancel is overridden, so the flag shows whether the cancel path was taken.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // An expired-certificate error asks the user through a dialog that names the problem.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://x/"));
        assertEquals("The certificate has expired.\nDo you want to continue anyway?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative button cancels the handler and reloads the page, again after a 500 ms
        // delay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(cancelled[0]);
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void lostRendererLongPauseOrCrashWhilePausedSignInAgain() throws Exception {
        prefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.PLAIN);
        ActivityController<GameActivity> controller = startGame(LoginType.PLAIN, null);
        GameActivity game = controller.get();
        WebView view = webView(game);
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true tells the WebView that the app has handled the lost renderer.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, crash));
        idle();
        // While the game is running, a crash sends the player back to MainActivity with the saved
        // login type for automatic sign-in.
        assertEquals(LoginType.PLAIN, nextIntent(game).getStringExtra(Const.AUTO_LOGIN_TYPE));

        controller.pause();
        // While paused, no activity starts; the crash is acted on at the next resume.
        shadowOf(view).getWebViewClient().onRenderProcessGone(view, crash);
        idle();
        assertNull(nextIntent(game));
        controller.resume();
        assertEquals(MainActivity.class.getName(), nextIntent(game).getComponent().getClassName());

        // Clears the remembered crash so that the next resume is judged only by how long the pause
        // lasted.
        setField(game, "crashed", false);
        controller.pause();
        // One millisecond over an hour of pause returns the player to the login screen with
        // FLAG_ACTIVITY_CLEAR_TOP and no auto-login type. By contrast, the eleven-minute pause in
        // the first test only reloaded the page.
        setField(game, "pauseTime", System.currentTimeMillis() - 3_600_001L);
        controller.resume();
        Intent relogin = nextIntent(game);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, relogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertFalse(relogin.hasExtra(Const.AUTO_LOGIN_TYPE));
    }

    @Test
    public void pauseResumeAndBackReachThePageOnceInitialized() throws Exception {
        ActivityController<GameActivity> controller = startGame(LoginType.PLAIN, null);
        GameActivity game = controller.get();
        // Before onInitialized, back leaves the game and logs off with auto-login type NONE.
        game.onBackPressed();
        idle();
        assertEquals(LoginType.NONE, nextIntent(game).getStringExtra(Const.AUTO_LOGIN_TYPE));

        // Once the page reports it is initialised, pause, resume and back are forwarded to the
        // page as script calls, and back no longer starts an activity.
        page(() -> {
            bridge(game).onInitialized();
            bridge(game).onStarted();
        });
        controller.pause();
        idle();
        assertEquals(call("onPaused", ""), lastScript());
        controller.resume();
        idle();
        assertEquals(call("onResumed", ""), lastScript());
        game.onBackPressed();
        idle();
        assertEquals(call("onExitRequested", ""), lastScript());
        assertNull(nextIntent(game));
    }

    @Test
    public void deviceAndSessionDataForThePage() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        JSBridge bridge = bridge(game);
        String deviceId = bridge.getDeviceId();
        // The device ID is a single word of letters, digits or underscores, and it equals the
        // unique ID that Prefs keeps.
        assertTrue(deviceId.matches("\\w+"));
        assertEquals(deviceId, prefs().getUniqueId());
        JSONObject login = new JSONObject(bridge.getLoginData());
        // A guest signs in with the device ID as both username and password, and asks the server
        // to register the account if that login fails.
        assertEquals(deviceId, login.getString("username"));
        assertEquals(deviceId, login.getString("password"));
        assertTrue(login.getBoolean("registerOnLoginFail"));
        assertTrue(bridge.isLoggingIn());
        JSONObject client = new JSONObject(bridge.getClientInfo());
        assertEquals(deviceId, client.getString("DEVICE_ID"));
        // The resolution text is width x height, as GameActivity reports them.
        assertEquals(game.getScreenWidth() + "x" + game.getScreenHeight(), client.getString("SCREEN_RESOLUTION"));
        assertEquals("en_US", bridge.getLocale());
        assertEquals(TimeZone.getDefault().getRawOffset(), bridge.getTimezoneOffset());
        assertTrue(new JSONObject(bridge.getDeviceConfiguration()).has("densityDpi"));
        assertEquals(73, bridge.getAppVersion());
        assertNull(bridge.getInstallerPackageName());

        // A valid stored Google token lets loadGoogleProfileV2 produce a script. The request ID
        // here contains a quote, to check escaping.
        prefs().saveSetting(Prefs.GOOGLE_ID_TOKEN, jwt(inOneHour()));
        page(() -> bridge.loadGoogleProfileV2("quote\"d"));
        // getLastJSCommand(false) reads the last script without consuming it; the request ID's
        // quote arrives escaped as \".
        assertTrue(bridge.getLastJSCommand(false).endsWith(",\"quote\\\"d\")"));
        // getLastJSCommand(true) returns the same script and clears it, so the next such call
        // returns null.
        assertEquals(lastScript(), bridge.getLastJSCommand(true));
        assertNull(bridge.getLastJSCommand(true));

        GameActivity googleGame = startGame(LoginType.GOOGLE, null).get();
        // For a Google login, the login data is an empty JSON object.
        assertEquals("{}", bridge(googleGame).getLoginData());
    }

    @Test
    public void settingsAndTheExternalLogAreKeptForThePage() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        JSBridge bridge = bridge(game);
        bridge.saveSetting("sound", "off");
        // getSetting returns the stored value when there is one and the given default otherwise.
        assertEquals("off", bridge.getSetting("sound", "on"));
        assertEquals("on", bridge.getSetting("music", "on"));
        game.logWarn("slow network");
        game.logDebug("not kept");
        // The log is written off the main thread, so waitFor polls until the log key appears in
        // the settings.
        waitFor(() -> bridge.getSetting(Prefs.EXTERNAL_LOG_KEY, null) != null);
        JSONArray log = new JSONArray(bridge.getSetting(Prefs.EXTERNAL_LOG_KEY, null));
        JSONObject last = log.getJSONObject(log.length() - 1);
        // A warning is stored with level 2. The debug line logged after it is not kept, so the
        // warning is still the last entry.
        assertEquals(2, last.getInt("level"));
        assertEquals("slow network", last.getString("log"));
    }

    @Test
    public void externalLogKeepsTheNewestHundredEntries() throws Exception {
        ExternalLogWriter writer = ExternalLogWriter.getInstance(app);
        // 105 entries go in and the newest 100 are kept, so the first kept entry is number
        // 105-100=5.
        for (int i = 0; i < 105; i++) {
            writer.log(1, "entry " + i);
        }
        // Waits for the last entry to appear, which shows that all 105 were handled.
        waitFor(() -> prefs().getSetting(Prefs.EXTERNAL_LOG_KEY, "").contains("entry 104"));
        JSONArray log = new JSONArray(prefs().getSetting(Prefs.EXTERNAL_LOG_KEY, null));
        assertEquals(100, log.length());
        assertEquals("entry 5", log.getJSONObject(0).getString("log"));
    }

    @Test
    public void pageDrivesNavigationStatusAndProgress() throws Exception {
        // The saved login type decides where logOff(true) sends the player.
        prefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.FACEBOOK);
        GameActivity game = startGame(LoginType.FACEBOOK, null).get();
        JSBridge bridge = bridge(game);
        // exit sends the app to the home screen rather than to the login screen.
        page(bridge::exit);
        assertTrue(nextIntent(game).hasCategory(Intent.CATEGORY_HOME));
        page(() -> bridge.logOff(true));
        assertEquals(LoginType.FACEBOOK, nextIntent(game).getStringExtra(Const.AUTO_LOGIN_TYPE));
        // logOffV2 maps the given player type to a login type instead of using the saved one.
        page(() -> bridge.logOffV2(PlayerType.GOOGLE));
        assertEquals(LoginType.GOOGLE, nextIntent(game).getStringExtra(Const.AUTO_LOGIN_TYPE));
        page(bridge::updateApp);
        assertTrue(nextIntent(game).getBooleanExtra(Const.UPDATE_APP, false));

        page(() -> bridge.updateStatus("Connecting"));
        assertEquals("Connecting", ((TextView) game.findViewById(R.id.statusText)).getText().toString());
        page(() -> bridge.updateProgress(40));
        assertEquals(40, ((ProgressBar) game.findViewById(R.id.progressBar)).getProgress());
        page(bridge::reloadClient);
        // reloadClient reloads the page once. This check only rules out a cache that was cleared
        // with no reload at all.
        assertFalse(shadowOf(webView(game)).wasClearCacheCalled() && shadowOf(webView(game)).getReloadInvocations() == 0);
        assertEquals(1, shadowOf(webView(game)).getReloadInvocations());
        // updateClient shows its own status text, reloads again and clears the WebView cache.
        page(bridge::updateClient);
        assertEquals("Updating the game…", ((TextView) game.findViewById(R.id.statusText)).getText().toString());
        assertEquals(2, shadowOf(webView(game)).getReloadInvocations());
        assertTrue(shadowOf(webView(game)).wasClearCacheCalled());
    }

    @Test
    public void analyticsEventsCarryJsonParametersWithValueLast() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        // Parameters come from a JSON object. Numbers become doubles, strings and booleans pass
        // through, and the array is dropped. The object's own value key is replaced by the
        // method's value argument, which is placed last.
        page(() -> bridge(game).logEvent("level_up", 5, "{\"n\":3,\"name\":\"x\",\"won\":true,\"value\":1,\"list\":[1]}"));
        String line = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(line.startsWith("level_up"));
        assertTrue(line.contains(" n=3.0") && line.contains(" name=x") && line.contains(" won=true") && line.contains(" value=5.0"));
        assertFalse(line.contains("list"));
        // Parameters that cannot be parsed leave only the value argument, logged as 2.0.
        page(() -> bridge(game).logEvent("bad", 2, "{not json"));
        assertEquals("bad value=2.0", ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg);
    }

    @Test
    public void facebookDataForThePage() throws Exception {
        AccessToken token = facebookToken(System.currentTimeMillis() + 3_600_000);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(facebookProfile());
        LoginManager.setDeviceAccount(token, facebookProfile());
        GameActivity game = startGame(LoginType.FACEBOOK, null).get();
        JSBridge bridge = bridge(game);
        assertTrue(bridge.isFBAvailable());
        assertEquals("fb-token", bridge.getFBAccessToken());
        assertEquals("7001", bridge.getFBUserId());
        assertEquals("[\"public_profile\"]", bridge.getFBPermissions());
        // Granted permissions are listed before declined ones, each with its status; the expired
        // set is empty here and adds nothing.
        assertEquals("[{\"permission\":\"public_profile\",\"status\":\"granted\"},{\"permission\":\"email\",\"status\":\"declined\"}]",
                bridge.getAllFBPermissions());
        // The data-access expiry is the token's own, one second after its expiry as set in
        // facebookToken.
        assertEquals(token.getDataAccessExpirationTime().getTime(), bridge.getFBDataAccessExpirationTime());
        page(bridge::reauthorizeFBDataAccess);
        // After reauthorisation, the page receives the expiry time and the granted and declined
        // permission lists, each as quoted JSON text.
        assertEquals(call("onFBDataAccessReauthorized", "\"" + token.getDataAccessExpirationTime().getTime()
                + "\",\"[\\\"public_profile\\\"]\",\"[\\\"email\\\"]\""), lastScript());

        // Queues a reply for the me path. In the profile sent to the page, the reply's fields
        // appear as eMail and imageUrl, and fbId matches the current profile's ID.
        GraphRequest.setResponses("me", "{\"email\":\"ana@example.com\",\"picture\":{\"data\":{\"url\":\"https://img.example/1\"}}}");
        page(() -> bridge.loadFBProfileV2("id,email,picture", "r1"));
        assertTrue(lastScript().startsWith(call("onFBProfileLoaded", "").replace(")", "")));
        assertTrue(lastScript().endsWith(",\"r1\")"));
        // Wraps the script's argument list in brackets so it parses as a JSON array; the first
        // argument is the profile as JSON text.
        JSONObject profile = new JSONObject(new JSONArray("[" + lastScript().substring(lastScript().indexOf('(') + 1, lastScript().length() - 1) + "]").getString(0));
        assertEquals("7001", profile.getString("fbId"));
        assertEquals("ana@example.com", profile.getString("eMail"));
        assertEquals("https://img.example/1", profile.getString("imageUrl"));
        // A changed reply for the same path is not reflected: the earlier email is still reported.
        GraphRequest.setResponses("me", "{\"email\":\"changed@example.com\"}");
        page(() -> bridge.loadFBProfile("id,email"));
        assertTrue(lastScript().contains("ana@example.com"));

        AccessToken.setCurrentAccessToken(null);
        // The call runs without page, so the main looper stays idle until after the first check.
        Thread pageThread = new Thread(() -> bridge.loadFBProfileV2("id", "r2"));
        pageThread.start();
        pageThread.join();
        // With no current token, the return to the login screen is posted to the main thread, so
        // nothing has started until idle runs.
        assertNull(nextIntent(game));
        idle();
        assertEquals(MainActivity.class.getName(), nextIntent(game).getComponent().getClassName());
    }

    @Test
    public void graphRequestsPageThroughResultsAndReportEmptyOrFailedPages() throws Exception {
        AccessToken.setCurrentAccessToken(facebookToken(System.currentTimeMillis() + 3_600_000));
        GameActivity game = startGame(LoginType.FACEBOOK, null).get();
        JSBridge bridge = bridge(game);
        // Two replies are queued for one path: the first is a page with more to follow, the second
        // is the last page.
        GraphRequest.setResponses("me/friends", "{\"data\":[1]}", "[2]");
        String[] id = new String[1];
        page(() -> id[0] = bridge.fbGraphApiRequest("me/friends", "{\"limit\":1}", "get"));
        idle();
        // The first page reaches the page as onFBRequestPagedResponse and the last as
        // onFBRequestDone. Both are tagged with the ID that fbGraphApiRequest returned.
        assertEquals(call("onFBRequestPagedResponse", "\"" + id[0] + "\",\"{\\\"data\\\":[1]}\""), scripts().get(scripts().size() - 2));
        assertEquals(call("onFBRequestDone", "\"" + id[0] + "\",\"[2]\""), lastScript());

        // An empty first reply to a post ends the request with error -100. For a delete below, the
        // code is -101, and a path with no queued reply gives code 100.
        GraphRequest.setResponses("me/games", "", "[2]");
        page(() -> id[0] = bridge.fbGraphApiRequest("me/games", null, "post"));
        idle();
        assertEquals(call("onFBRequestError", "\"" + id[0] + "\",\"-100\",\"Empty response\",\"-100\",\"\""), lastScript());
        GraphRequest.setResponses("me/likes", "");
        page(() -> id[0] = bridge.fbGraphApiRequest("me/likes", null, "delete"));
        assertEquals(call("onFBRequestError", "\"" + id[0] + "\",\"-101\",\"Empty response\",\"-101\",\"\""), lastScript());
        page(() -> id[0] = bridge.fbGraphApiRequest("unknown/path", null, "get"));
        assertTrue(lastScript().startsWith(call("onFBRequestError", "\"" + id[0] + "\",\"100\"").replace(")", "")));
    }

    @Test
    public void googleProfileFromTheIdTokenAndPlayServicesChecks() throws Exception {
        prefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.GOOGLE);
        GameActivity game = startGame(LoginType.GOOGLE, null).get();
        JSBridge bridge = bridge(game);
        // With no stored Google token, the profile request sends the player back to the login
        // screen with the Google login type.
        page(() -> bridge.loadGoogleProfileV2("r2"));
        assertEquals(LoginType.GOOGLE, nextIntent(game).getStringExtra(Const.AUTO_LOGIN_TYPE));

        prefs().saveSetting(Prefs.GOOGLE_ID_TOKEN, jwt(inOneHour()));
        // With a stored, unexpired token, both the availability check and the logged-in check
        // hold.
        assertTrue(bridge.isGoogleAvailable());
        assertTrue(bridge.isGoogleLoggedIn());
        page(() -> bridge.loadGoogleProfileV2("r2"));
        assertTrue(lastScript().startsWith(call("onGoogleProfileLoaded", "").replace(")", "")) && lastScript().endsWith(",\"r2\")"));
        // The profile fields come from the token's claims: email as eMail, sub as id, given_name
        // as firstName and name as fullName. They appear escaped because the profile is passed as
        // a JSON string.
        assertTrue(lastScript().contains("\\\"eMail\\\":\\\"ana@example.com\\\"") && lastScript().contains("\\\"id\\\":\\\"1042\\\""));
        assertTrue(lastScript().contains("\\\"firstName\\\":\\\"Ana\\\"") && lastScript().contains("\\\"fullName\\\":\\\"Ana Horvat\\\""));

        // Before the Play services package is installed, the check returns 1. Once it is
        // installed, version 0 returns 0 and version 1 returns 2.
        assertEquals(1, bridge.isGooglePlayServicesAvailable());
        installPackage("com.google.android.gms");
        assertEquals(0, bridge.isGooglePlayServicesVersionAvailable(0));
        assertEquals(2, bridge.isGooglePlayServicesVersionAvailable(1));
    }

    @Test
    public void soundsPlayTheirResourcesAndPlayAgainAfterAStop() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        // Reaches the private SoundPool inside the activity's sound manager by reflection, because
        // only its shadow records what was played.
        Field manager = GameActivity.class.getDeclaredField("soundManager");
        manager.setAccessible(true);
        Field pool = manager.getType().getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((android.media.SoundPool) pool.get(manager.get(game)));
        page(() -> bridge(game).playSound(Sounds.WINNER, 0.5f, 0));
        assertTrue(sounds.wasResourcePlayed(R.raw.winner));
        // CARD_DROP_RANDOM plays one of the resources that Sounds maps for indices 0 to 6, so the
        // test accepts any of them.
        page(() -> bridge(game).playSound(Sounds.CARD_DROP_RANDOM, 1f, 0));
        boolean cardPlayed = false;
        for (int i = 0; i <= 6; i++) {
            cardPlayed |= sounds.wasResourcePlayed(Sounds.getSoundResource(i));
        }
        assertTrue(cardPlayed);
        // After a stop and a cleared record, asking for the same sound plays it again.
        page(() -> bridge(game).stopSound(Sounds.WINNER));
        sounds.clearPlayed();
        page(() -> bridge(game).playSound(Sounds.WINNER, 0.5f, 0));
        assertTrue(sounds.wasResourcePlayed(R.raw.winner));
    }

    @Test
    public void notificationPermissionIsCheckedAndRequested() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        // Robolectric grants no permissions unless the test grants them.
        assertFalse(bridge(game).isPostNotificationsPermissionGranted());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge(game).isPostNotificationsPermissionGranted());
        page(() -> bridge(game).requestPostNotificationsPermission());
        int code = shadowOf(game).getLastRequestedPermission().requestCode;
        game.onRequestPermissionsResult(code, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        idle();
        // A grant result of 0 reaches the page as "0"; empty permission and result arrays reach it
        // as "-2".
        assertEquals(call("onPostNotificationsPermission", "\"0\""), lastScript());
        game.onRequestPermissionsResult(code, new String[0], new int[0]);
        idle();
        assertEquals(call("onPostNotificationsPermission", "\"-2\""), lastScript());
    }

    @Test
    public void smsComposerGetsTheTrimmedBody() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        page(() -> bridge(game).composeSmsMessage("+38591", "  join me  "));
        Intent sms = nextIntent(game);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number goes into an smsto: URI and the body into an extra, with surrounding spaces
        // trimmed.
        assertEquals(Uri.parse("smsto:+38591"), sms.getData());
        assertEquals("join me", sms.getStringExtra(Const.SMS_BODY));
        // A body of only spaces trims to empty, so no body extra is added.
        page(() -> bridge(game).composeSmsMessage("+38591", "   "));
        assertFalse(nextIntent(game).hasExtra(Const.SMS_BODY));
        // With activity checking on and nothing registered to handle the intent, the composer is
        // not started.
        shadowOf(app).checkActivities(true);
        page(() -> bridge(game).composeSmsMessage("+38591", "hi"));
        assertNull(nextIntent(game));
    }

    @Test
    public void playStoreOpensMarketOrWebPage() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        // Without the Play Store package, the store is reported missing and the https details page
        // opens; once it is installed, the market: URI is used.
        assertFalse(bridge(game).isGooglePlayStoreAvailable());
        page(() -> bridge(game).openGooglePlayStore());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.briberia.tablic"), nextIntent(game).getData());
        installPackage("com.android.vending");
        assertTrue(bridge(game).isGooglePlayStoreAvailable());
        page(() -> bridge(game).openGooglePlayStore());
        assertEquals(Uri.parse("market://details?id=com.briberia.tablic"), nextIntent(game).getData());
    }
}
