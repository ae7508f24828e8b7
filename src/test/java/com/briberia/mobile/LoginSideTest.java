/*
 * Drives MainActivity, the login screen, through Robolectric. It covers the layout in both
 * orientations and guest, Google and Facebook sign-in. It also covers automatic sign-in from saved
 * settings or from the intent GameActivity sends back, the privacy and terms dialogs, the update
 * prompt, the install referrer and the launch data handed to the game. Most tests launch the
 * activity, click a view and read the next started intent, the saved login type, or the latest
 * toast or dialog. The re-login guard, the login-type mapping and the Google token check are also
 * called directly.
 */
package com.briberia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import androidx.credentials.CredentialManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen, its sign-ins and what it hands to the game. */
public class LoginSideTest extends AppTestBase {

    /**
     * Uses the launcher intent, as the home screen would.
     */
    private MainActivity launch() {
        return launchMain(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /**
     * Idles after the click so that any work the click posted has run before the test checks it.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the newest alert dialog, which the button is expected to have just opened.
     */
    private static AlertDialog openDocument(MainActivity activity, int buttonId) {
        click(activity, buttonId);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The document dialog's content view is its WebView.
     */
    private static WebView documentView(AlertDialog document) {
        return (WebView) shadowOf(document).getView();
    }

    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    @Test
    public void launcherOpensLoginScreenWithEqualButtonsInBothOrientations() {
        ActivityController<MainActivity> controller = launchMain(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity activity = controller.get();
        for (int id : new int[]{R.id.imageView, R.id.google_login_button, R.id.fb_login_button, R.id.guest_login_button,
                R.id.privacy_policy_button, R.id.terms_of_service_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("Play as guest", ((TextView) activity.findViewById(R.id.guest_login_button)).getText().toString());
        int container = activity.findViewById(R.id.login_buttons).getWidth();
        assertTrue(container > 0);
        // The guest and Facebook buttons get three quarters of the container width, using integer
        // division; a 1000-pixel container gives 3*1000/4=750. The Google button is wider.
        assertEquals(3 * container / 4, activity.findViewById(R.id.guest_login_button).getLayoutParams().width);
        assertEquals(3 * container / 4, activity.findViewById(R.id.fb_login_button).getLayoutParams().width);
        assertTrue(activity.findViewById(R.id.google_login_button).getLayoutParams().width > 3 * container / 4);
        LinearLayout main = activity.findViewById(R.id.main_content);
        assertEquals(LinearLayout.VERTICAL, main.getOrientation());

        // Copies the current configuration and changes only the orientation, so the layout change
        // alone is exercised.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(LinearLayout.HORIZONTAL, main.getOrientation());
        // In landscape, the main layout turns horizontal and the button column takes weight 1.
        assertEquals(1f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.login_buttons).getLayoutParams()).weight, 0f);
    }

    @Test
    public void guestButtonSavesPlainAndStartsGame() {
        MainActivity activity = launch();
        // A guest needs no account: PLAIN is saved as the login type and the game starts at once.
        click(activity, R.id.guest_login_button);
        Intent started = nextStarted(activity);
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LoginType.PLAIN, started.getStringExtra("loginType"));
        assertEquals(LoginType.PLAIN, prefs().getSetting(Prefs.LOGIN_TYPE, null));
    }

    @Test
    public void googleButtonSignsInWithDeviceAccount() throws Exception {
        String token = jwt(inOneHour());
        CredentialManager.setDeviceGoogleIdToken(token);
        MainActivity activity = launch();
        click(activity, R.id.google_login_button);
        // Google sign-in completes off the main thread, so the test polls until an activity start
        // is queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginType.GOOGLE, nextStarted(activity).getStringExtra("loginType"));
        assertEquals(token, prefs().getSetting(Prefs.GOOGLE_ID_TOKEN, null));
        assertEquals(LoginType.GOOGLE, prefs().getSetting(Prefs.LOGIN_TYPE, null));
    }

    @Test
    public void googleSignInRejectsExpiredTokenAndReportsClosedPrompt() throws Exception {
        // A token that expired a minute ago is refused with error -5, and the login type is left
        // as NONE.
        CredentialManager.setDeviceGoogleIdToken(jwt(System.currentTimeMillis() / 1000 - 60));
        MainActivity activity = launch();
        click(activity, R.id.google_login_button);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error -5: Invalid google token received.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginType.NONE, prefs().getSetting(Prefs.LOGIN_TYPE, null));

        // With no device token, the sign-in prompt reports a cancel.
        CredentialManager.setDeviceGoogleIdToken(null);
        click(activity, R.id.google_login_button);
        waitFor(() -> "Login canceled".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted(activity));
    }

    @Test
    public void facebookButtonSignsInWithDeviceAccountOrCancels() {
        MainActivity activity = launch();
        // With no Facebook account on the device, the sign-in cancels and nothing starts.
        click(activity, R.id.fb_login_button);
        assertEquals("Login canceled", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));

        LoginManager.setDeviceAccount(facebookToken(System.currentTimeMillis() + 3_600_000), facebookProfile());
        click(activity, R.id.fb_login_button);
        assertEquals(LoginType.FACEBOOK, nextStarted(activity).getStringExtra("loginType"));
        // A successful Facebook sign-in sets the current access token.
        assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void savedGoogleLoginSignsInOnResume() {
        // A saved Google login with an unexpired token signs in on resume without any click.
        prefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.GOOGLE);
        prefs().saveSetting(Prefs.GOOGLE_ID_TOKEN, jwt(inOneHour()));
        assertEquals(LoginType.GOOGLE, nextStarted(launch()).getStringExtra("loginType"));
    }

    @Test
    public void autoLoginTypeNoneSignsOutAndRepeatedStartsAreRefused() {
        prefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.FACEBOOK);
        prefs().saveSetting(Prefs.LOGIN_TOKEN, "server-token");
        AccessToken.setCurrentAccessToken(facebookToken(System.currentTimeMillis() + 3_600_000));
        // Runs whatever the token change posted before the activity launches.
        idle();
        ActivityController<MainActivity> controller = launchMain(new Intent(app, MainActivity.class).putExtra(Const.AUTO_LOGIN_TYPE, LoginType.NONE));
        // NONE signs the player out: the Facebook token and the server login token are removed,
        // the login type becomes NONE, and no game starts.
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(prefs().hasLoginToken());
        assertEquals(LoginType.NONE, prefs().getSetting(Prefs.LOGIN_TYPE, null));
        assertNull(nextStarted(controller.get()));

        // The first relaunch with PLAIN starts the game; a second one straight after is refused
        // and shows a connection toast.
        relaunch(controller, LoginType.PLAIN);
        assertEquals(LoginType.PLAIN, nextStarted(controller.get()).getStringExtra("loginType"));
        relaunch(controller, LoginType.PLAIN);
        assertNull(nextStarted(controller.get()));
        assertEquals("Unable to connect. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pause, new intent, resume is the order an activity sees when an intent brings it back; idle
     * then runs what resume posted.
     */
    private void relaunch(ActivityController<MainActivity> controller, String autoLoginType) {
        controller.pause();
        controller.newIntent(new Intent(app, MainActivity.class).putExtra(Const.AUTO_LOGIN_TYPE, autoLoginType));
        controller.resume();
        idle();
    }

    @Test
    public void reLoginGuardAllowsOneStartEachThreeSecondsAndThreeAMinute() {
        Login.ReLoginGuard guard = new Login.ReLoginGuard();
        // The test passes times in milliseconds itself, so the guard is checked without a real
        // clock.
        long t = 100_000;
        assertTrue(guard.allows(t));
        // A start 1 s after an allowed one is refused and one 4 s after is allowed. Yet t+8000,
        // also 4 s after the last allowed start, is refused, so the per-minute limit applies by
        // then. t+60_001 is just past a minute from t and is allowed again.
        assertFalse(guard.allows(t + 1000));
        assertTrue(guard.allows(t + 4000));
        assertFalse(guard.allows(t + 8000));
        assertTrue(guard.allows(t + 60_001));
    }

    @Test
    public void playerTypesMapToLoginTypes() {
        assertEquals(LoginType.FACEBOOK, LoginType.getByPlayerType(PlayerType.FACEBOOK));
        assertEquals(LoginType.GOOGLE, LoginType.getByPlayerType(PlayerType.GOOGLE));
        assertEquals(LoginType.PLAIN, LoginType.getByPlayerType(PlayerType.PLAIN));
        // Only the exact PlayerType constants map; a lower-case text, the bot type and null all
        // give NONE.
        assertEquals(LoginType.NONE, LoginType.getByPlayerType("google"));
        assertEquals(LoginType.NONE, LoginType.getByPlayerType(PlayerType.BOT));
        assertEquals(LoginType.NONE, LoginType.getByPlayerType(null));
    }

    @Test
    public void signInResultOfAnotherProviderOrWhilePausedIsDropped() {
        ActivityController<MainActivity> controller = launchMain(new Intent(app, MainActivity.class));
        MainActivity activity = controller.get();
        // The saved type is FACEBOOK, so a Google result is dropped; a Facebook result that
        // arrives while paused is dropped too.
        prefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.FACEBOOK);
        activity.onSignedIn(LoginType.GOOGLE);
        assertNull(nextStarted(activity));
        controller.pause();
        activity.onSignedIn(LoginType.FACEBOOK);
        assertNull(nextStarted(activity));
    }

    @Test
    public void googleTokenIsCheckedForShapeAndExpiry() {
        MainActivity activity = launch();
        // A token that expired a minute ago fails the normal check but passes when the argument is
        // true; text that is not a JWT fails either way.
        prefs().saveSetting(Prefs.GOOGLE_ID_TOKEN, jwt(System.currentTimeMillis() / 1000 - 60));
        assertFalse(activity.isGoogleLoggedIn(false));
        assertTrue(activity.isGoogleLoggedIn(true));
        prefs().saveSetting(Prefs.GOOGLE_ID_TOKEN, "not-a-jwt");
        assertFalse(activity.isGoogleLoggedIn(true));
    }

    @Test
    public void legalDocumentLoadsLocaleDocumentAndShowsOneErrorOnFailure() {
        MainActivity activity = launch();
        AlertDialog document = openDocument(activity, R.id.privacy_policy_button);
        WebView view = documentView(document);
        // The URL holds the locale folder en and a refresher query parameter.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://www.cardstudio.example/mobile/tablic40/en/privacy_policy.html?refresher="));

        // A subresource error leaves the document open.
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://x/logo.png", false), error(-2));
        assertTrue(document.isShowing());
        // Two main-frame errors close the document and show a single error dialog, so two dialogs
        // were shown in all: the document and the error.
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://x/", true), error(-2));
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://x/", true), error(-2));
        assertFalse(document.isShowing());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("The privacy policy could not be loaded. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void legalDocumentTitleNamingAMissingPageIsAnError() {
        MainActivity activity = launch();
        AlertDialog document = openDocument(activity, R.id.terms_of_service_button);
        WebView view = documentView(document);
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("/en/terms_of_service.html"));
        // An ordinary title keeps the document open.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Terms of Service");
        assertTrue(document.isShowing());

        AlertDialog second = openDocument(activity, R.id.terms_of_service_button);
        WebView secondView = documentView(second);
        // A title naming a missing page counts as a load failure: the dialog closes and an error
        // message appears.
        shadowOf(secondView).getWebChromeClient().onReceivedTitle(secondView, "404 Not Found");
        assertFalse(second.isShowing());
        assertEquals("The terms of service could not be loaded. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void updatePromptOpensStoreOrManualUpdate() {
        // Without the Play Store, accepting the update prompt opens a second dialog for updating
        // by hand.
        MainActivity activity = launchMain(new Intent(app, MainActivity.class).putExtra(Const.UPDATE_APP, true)).get();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Update the game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        installPackage("com.android.vending");
        activity = launchMain(new Intent(app, MainActivity.class).putExtra(Const.UPDATE_APP, true)).get();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With the Play Store installed, accepting the prompt opens the market: details URI.
        assertEquals(Uri.parse("market://details?id=com.briberia.tablic"), nextStarted(activity).getData());
    }

    @Test
    public void cancelledUpdateSkipsOnlyTheNextAutomaticSignIn() {
        prefs().saveSetting(Prefs.LOGIN_TYPE, LoginType.FACEBOOK);
        prefs().saveSetting(Prefs.LOGIN_TOKEN, "server-token");
        ActivityController<MainActivity> controller = launchMain(new Intent(app, MainActivity.class).putExtra(Const.UPDATE_APP, true));
        // While the update prompt shows, the saved Facebook sign-in is held back.
        assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(nextStarted(controller.get()));
        // Declining skips only the next resume's sign-in; the resume after that signs in with the
        // saved type.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        controller.pause().resume();
        assertNull(nextStarted(controller.get()));
        controller.pause().resume();
        assertEquals(LoginType.FACEBOOK, nextStarted(controller.get()).getStringExtra("loginType"));
    }

    @Test
    public void installReferrerIsStoredOnceOrMarkedUnsupported() {
        launch();
        // Without the Play Store, the referrer is stored as empty text.
        assertEquals("", prefs().getSetting(Prefs.INSTALL_REFERRER_URL, null));

        // Resets the referrer to null; with the store installed but no referrer details, nothing
        // is stored.
        prefs().saveSetting(Prefs.INSTALL_REFERRER_URL, null);
        installPackage("com.android.vending");
        launch();
        assertNull(prefs().getSetting(Prefs.INSTALL_REFERRER_URL, null));

        // The click and install times arrive in seconds and are stored as millisecond text: 12
        // becomes "12000" and 34 becomes "34000".
        InstallReferrerClient.setReferrerDetails(new ReferrerDetails("utm_source=friend", 12, 34));
        launch();
        assertEquals("utm_source=friend", prefs().getSetting(Prefs.INSTALL_REFERRER_URL, null));
        assertEquals("12000", prefs().getSetting(Prefs.INSTALL_REFERRER_CLICK_TIME, null));
        assertEquals("34000", prefs().getSetting(Prefs.INSTALL_REFERRER_INSTALL_TIME, null));

        // Once a referrer is stored, later details do not replace it.
        InstallReferrerClient.setReferrerDetails(new ReferrerDetails("utm_source=other", 1, 2));
        launch();
        assertEquals("utm_source=friend", prefs().getSetting(Prefs.INSTALL_REFERRER_URL, null));
    }

    @Test
    public void launchDataReachesTheGameOnce() {
        Bundle appLink = new Bundle();
        appLink.putString(Const.TARGET_URL, "https://www.game-portal.example/invite?from=9");
        Bundle notification = new Bundle();
        notification.putString(FcmConstants.PARAM_TYPE, "GIFT_GOLD");
        // Launch data comes from three places: the app-link bundle's target URL, the intent's data
        // URI and the notification bundle.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.game-portal.example/open?room=5"))
                .putExtra("al_applink_data", appLink).putExtra(FcmConstants.ANDROID_NOTIFICATION_BUNDLE, notification);
        MainActivity activity = launchMain(intent).get();
        click(activity, R.id.guest_login_button);
        Intent first = nextStarted(activity);
        // Only the query part of each URL is passed on: from=9 and room=5.
        assertEquals("from=9", first.getStringExtra(Const.TARGET_QUERY));
        assertEquals("room=5", first.getStringExtra(Const.DATA_URI));
        assertEquals("GIFT_GOLD", first.getBundleExtra(Const.NOTIFICATION_BUNDLE).getString(FcmConstants.PARAM_TYPE));

        // A second start carries none of the launch data, so the data is used only once.
        click(activity, R.id.guest_login_button);
        Intent second = nextStarted(activity);
        assertNotNull(second);
        assertFalse(second.hasExtra(Const.TARGET_QUERY) || second.hasExtra(Const.DATA_URI) || second.hasExtra(Const.NOTIFICATION_BUNDLE));
    }

    @Test
    public void backSendsTheTaskToTheBackground() {
        MainActivity activity = launch();
        // Back moves the task to the background instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
