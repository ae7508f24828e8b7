/*
 * Drives the app's outside services under Robolectric and checks what reaches the page and the
 * system: push tokens and data messages, the share chooser, billing, consent and ads. Most tests
 * start a game activity, mark its bridge initialized, call bridge methods inside page(), and then
 * read the recorded page scripts through scripts() and lastScript(). They compare those scripts
 * with strings built by call(). Prefix checks strip every ")" from a built call so that one test
 * can match calls whose trailing arguments vary. Notifications, started intents and content URIs
 * are read back through Robolectric shadows and the content resolver.
 */
package com.briberia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.briberia.mobile.consent.ConsentLoadingState;
import com.briberia.mobile.consent.ConsentManager;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Push, sharing, billing, consent and ads as the page and the system reach them. */
public class ServicesTest extends AppTestBase {

    /**
     * Starts a game with a plain login and reports the page as initialized through the bridge
     * before any test call. Tests that expect page callbacks begin from here; the consent-loading
     * test starts the game without this step.
     */
    private GameActivity initializedGame() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        page(() -> bridge(game).onInitialized());
        return game;
    }

    /**
     * Builds the call with empty arguments and removes every ")" so that only the opening remains.
     * Any recorded script with that prefix counts, whatever its arguments are.
     */
    private static boolean scripted(String function) {
        for (String script : scripts()) {
            if (script.startsWith(call(function, "").replace(")", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the tail of the recorded list instead of returning a subList view. A view fails with
     * ConcurrentModificationException once the backing list is cleared or grows.
     */
    private static List<String> scriptsSince(int index) {
        return new ArrayList<>(scripts().subList(index, scripts().size()));
    }

    /**
     * Builds and creates a fresh service instance on each call, so no state carries over between
     * received messages.
     */
    private FcmMessagingService messagingService() {
        return Robolectric.buildService(FcmMessagingService.class).create().get();
    }

    /**
     * Arguments come in key-value pairs and need an even count, because the loop reads i + 1. The
     * method returns the last notification in the manager's list, or null when the list is empty.
     * A message that posts nothing still returns an earlier notification if one is showing.
     */
    private Notification receive(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        messagingService().onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Test
    public void pushTokenIsStoredAndReachesThePage() throws Exception {
        GameActivity game = initializedGame();
        page(() -> bridge(game).refreshFcmToken());
        // The stored preference must equal the token that FirebaseMessaging itself returns, so
        // refreshFcmToken both stores the token and notifies the page.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), prefs().getSetting(Prefs.FCM_TOKEN, null));
        assertEquals(call("onFcmTokenUpdated", ""), lastScript());

        // Clearing first lets the exact-list check below prove that onNewToken produces one
        // callback and nothing else. The callback appears only after idle() runs the queued work.
        scripts().clear();
        messagingService().onNewToken("token-2");
        idle();
        assertEquals("token-2", prefs().getSetting(Prefs.FCM_TOKEN, null));
        assertEquals(List.of(call("onFcmTokenUpdated", "")), scripts());
        // The topic calls are only expected to finish without throwing; nothing about them is
        // asserted.
        page(() -> bridge(game).subscribeToFcmTopic("news"));
        page(() -> bridge(game).unsubscribeFromFcmTopic("news"));
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheLoginScreen() {
        Notification notification = receive(FcmConstants.PARAM_TYPE, "GIFT_GOLD", FcmConstants.PARAM_AMOUNT, "50",
                FcmConstants.PARAM_COLOR, "-16711936", FcmConstants.PARAM_SOUND_ID, String.valueOf(Sounds.WINNER),
                FcmConstants.PARAM_SUBTEXT, "Tablic");
        assertEquals("You received 50 gold", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open the game to collect your gift.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("GIFTS", notification.getChannelId());
        assertEquals(0xFF00FF00, notification.color);
        // The sound id is turned into an android.resource URI for the matching raw resource under
        // the package com.briberia.tablic.
        assertEquals(Uri.parse("android.resource://com.briberia.tablic/" + R.raw.winner), notification.sound);
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The tap PendingIntent may hold several intents, and the last one is the activity that
        // opens. Here that is the login screen.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = tap[tap.length - 1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Guest login must pass the notification data on to the next activity under
        // Const.NOTIFICATION_BUNDLE. The gift amount "50" shows that the data survives the hop.
        MainActivity login = launchMain(open).get();
        login.findViewById(R.id.guest_login_button).performClick();
        Bundle handedOn = nextStarted(login).getBundleExtra(Const.NOTIFICATION_BUNDLE);
        assertEquals("50", handedOn.getString(FcmConstants.PARAM_AMOUNT));
    }

    @Test
    public void notificationTypeTitleSoundAndFlagRules() {
        // The lowercase type posts nothing, so type matching is case-sensitive. The null result
        // depends on this being the first message of the test.
        assertNull(receive(FcmConstants.PARAM_TYPE, "gift_gold"));

        // A sound id of 99 has no match and falls back to the challenge_received sound. "true"
        // sets the ongoing flag, but "yes" does not turn on only-alert-once.
        Notification info = receive(FcmConstants.PARAM_TITLE, "News", FcmConstants.PARAM_MESSAGE, "A new table",
                FcmConstants.PARAM_SOUND_ID, "99", FcmConstants.PARAM_ONGOING, "true", FcmConstants.PARAM_ONLY_ALERT_ONCE, "yes");
        assertEquals("INFO", info.getChannelId());
        assertEquals("News", info.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Uri.parse("android.resource://com.briberia.tablic/" + R.raw.challenge_received), info.sound);
        assertTrue((info.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0, info.flags & Notification.FLAG_ONLY_ALERT_ONCE);

        // For a game request the player name becomes the title, even though a title is given. The
        // non-numeric sound id "12a" must not break the message.
        Notification request = receive(FcmConstants.PARAM_TYPE, "GAME_REQUEST", FcmConstants.PARAM_PLAYER_NAME, "Marko",
                FcmConstants.PARAM_TITLE, "Invitation", FcmConstants.PARAM_SOUND_ID, "12a");
        assertEquals("REQUESTS", request.getChannelId());
        assertEquals("Marko", request.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("invites you to play a game", request.extras.getString(Notification.EXTRA_TEXT));
        // The REQUESTS channel is created with high importance, which the channel lookup on the
        // manager confirms.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("REQUESTS").getImportance());

        // For a gift, an explicit title and message replace the default "You received" texts.
        Notification gift = receive(FcmConstants.PARAM_TYPE, "GIFT_GOLD", FcmConstants.PARAM_TITLE, "Gift", FcmConstants.PARAM_MESSAGE, "For you");
        assertEquals("Gift", gift.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("For you", gift.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void sharedTextAndImageReportTheirResultOnce() throws Exception {
        GameActivity game = initializedGame();
        // Shares text with a subject and with com.chat as the last argument. The chooser wraps a
        // send intent that carries the text and subject as extras.
        page(() -> bridge(game).share("Share", "text/plain", "Tablic", "Play with me", null, null, null, "com.chat"));
        Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Tablic", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // The chosen-component broadcast reports the package, the class and "ok" to the page.
        new ShareBroadcastReceiver().onReceive(app, new Intent()
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.chat", "com.chat.ShareActivity")));
        idle();
        assertEquals(call("onShareResult", "\"com.chat\",\"com.chat.ShareActivity\",\"ok\""), lastScript());
        // After the broadcast has reported, a later RESULT_OK from the chooser adds no script, so
        // each share reports its result only once.
        int before = scripts().size();
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        assertEquals(before, scripts().size());

        // A 4x4 bitmap compressed to PNG and Base64-encoded stands in for image data coming from
        // the page.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        // The image is written to a file named after the "score" argument with a .png suffix. The
        // file is served through the file provider under shared/score.png.
        page(() -> bridge(game).share("Share", "image/png", null, null, null, base64, "score", "com.mail"));
        chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.briberia.tablic.fileprovider/shared/score.png"), stream);
        // The resolver must report the MIME type and return non-empty bytes, which shows the file
        // was really written.
        assertEquals("image/png", app.getContentResolver().getType(stream));
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertTrue(in.readAllBytes().length > 0);
        }
        // A cancel with no broadcast reports the package given to share(), "android" as the
        // component, and "cancel".
        shadowOf(game).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(call("onShareResult", "\"com.mail\",\"android\",\"cancel\""), lastScript());
    }

    /**
     * Product JSON for the test catalogue. A priceAmountMicros of 990000 is 990000 / 1,000,000 =
     * 0.99 EUR, which matches formattedPrice.
     */
    private static final String GOLD = "{\"productId\":\"gold_100\",\"type\":\"inapp\",\"name\":\"Gold\",\"title\":\"100 gold\","
            + "\"description\":\"A bag of gold\",\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"€0.99\","
            + "\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"EUR\"}}";

    @Test
    public void billingAnswersUnpaidThroughTheWholeFlow() throws Exception {
        // GOLD becomes the product the billing client knows, so "silver" below finds no details.
        BillingClient.setCatalogue(new ProductDetails(GOLD));
        GameActivity game = initializedGame();
        JSBridge bridge = bridge(game);
        // The bridge is not ready before connecting. After connecting, it reports response code 0
        // (OK), with the result JSON escaped inside a string argument.
        assertFalse(bridge.isBillingReady());
        page(bridge::connectBillingService);
        assertEquals(call("onAndroidBillingServiceConnected", "\"{\\\"responseCode\\\":0,\\\"debugMessage\\\":\\\"\\\"}\""), lastScript());
        assertTrue(bridge.isBillingReady());
        assertTrue(bridge.getBillingStatus().contains("\"responseCode\":0"));

        // Two products are queried, but only gold_100 comes back, and the missing one is left out
        // instead of being reported.
        page(() -> bridge.queryProductDetailsAsync("r1", "[{\"productId\":\"gold_100\",\"productType\":\"inapp\"},"
                + "{\"productId\":\"silver\",\"productType\":\"inapp\"}]"));
        assertTrue(lastScript().startsWith(call("onAndroidProductDetailsAsync", "\"r1\"").replace(")", "")));
        assertTrue(lastScript().contains("\\\"productId\\\":\\\"gold_100\\\"") && lastScript().contains("\\\"priceAmountMicros\\\":990000"));
        assertFalse(lastScript().contains("silver"));

        int before = scripts().size();
        // A launch answers twice. First comes the launch result with code 0. Then the purchase
        // update reports code 1, user canceled, with a null purchase list, so the flow ends
        // unpaid.
        page(() -> bridge.launchBillingFlowV2("r2", "gold_100", "inapp", null, "acc", null, null, null));
        assertEquals(List.of(call("onAndroidBillingResult", "\"r2\",\"{\\\"responseCode\\\":0,\\\"debugMessage\\\":\\\"\\\"}\""),
                call("onAndroidPurchasesUpdated", "\"{\\\"responseCode\\\":1,\\\"debugMessage\\\":\\\"User canceled\\\"}\",null")),
                scriptsSince(before));
        page(() -> bridge.queryPurchases("r3", "inapp"));
        assertEquals(call("onAndroidPurchases", "\"r3\",\"{\\\"responseCode\\\":0,\\\"debugMessage\\\":\\\"\\\"}\",\"[]\""), lastScript());
        page(() -> bridge.consumeAsync("r4", "tok"));
        // Code 8 is the billing ITEM_NOT_OWNED response, returned for a token that no purchase
        // holds, as with acknowledge below.
        assertTrue(lastScript().startsWith(call("onAndroidConsumeAsync", "\"r4\",\"tok\",\"{\\\"responseCode\\\":8").replace(")", "")));
        page(() -> bridge.acknowledgePurchase("r5", "tok"));
        assertTrue(lastScript().startsWith(call("onAndroidAcknowledgePurchase", "\"r5\",\"tok\",\"{\\\"responseCode\\\":8").replace(")", "")));
        // Disconnecting reports code -1, service disconnected, and clears readiness.
        page(bridge::disconnectBillingService);
        assertTrue(lastScript().startsWith(call("onAndroidBillingServiceDisconnected", "\"{\\\"responseCode\\\":-1").replace(")", "")));
        assertFalse(bridge.isBillingReady());
    }

    @Test
    public void billingProductCacheFollowsTheLastQueryAndBadInputIsReported() throws Exception {
        BillingClient.setCatalogue(new ProductDetails(GOLD));
        GameActivity game = initializedGame();
        JSBridge bridge = bridge(game);
        String gold = "[{\"productId\":\"gold_100\",\"productType\":\"inapp\"}]";
        // Launching before any product query fails with "Unknown product type", because no details
        // are cached yet.
        page(() -> bridge.launchBillingFlowV2("r0", "gold_100", "inapp", null, null, null, null, null));
        assertTrue(lastScript().contains("Unknown product type"));
        page(bridge::connectBillingService);
        page(() -> bridge.queryProductDetailsAsync("r1", gold));
        // The cache holds only gold_100 from the last query, so "silver" gets code 6 with "Unknown
        // product".
        page(() -> bridge.launchBillingFlowV2("r2", "silver", "inapp", null, null, null, null, null));
        assertTrue(lastScript().contains("\\\"responseCode\\\":6,\\\"debugMessage\\\":\\\"Unknown product\\\""));

        page(bridge::disconnectBillingService);
        // This query fails with code -1 while disconnected, and it also replaces the cache. Gold,
        // which was found earlier, is then unknown, so the cache follows the last query.
        page(() -> bridge.queryProductDetailsAsync("r3", gold));
        assertTrue(lastScript().contains("\\\"responseCode\\\":-1"));
        page(() -> bridge.launchBillingFlowV2("r4", "gold_100", "inapp", null, null, null, null, null));
        assertTrue(lastScript().contains("Unknown product\\\""));

        int before = scripts().size();
        // Input that is not JSON first raises onAndroidBillingError as the first new script. The
        // last script is then a product answer with code 6 and a null list.
        page(() -> bridge.queryProductDetailsAsync("r5", "not json"));
        assertTrue(scripts().get(before).startsWith(call("onAndroidBillingError", "\"r5\"").replace(")", "")));
        assertEquals(call("onAndroidProductDetailsAsync", "\"r5\",\"{\\\"responseCode\\\":6,\\\"debugMessage\\\":\\\"\\\"}\",null"), lastScript());
    }

    @Test
    public void consentStateWithTcfStringsAndTheConsentForm() throws Exception {
        // The IABTCF values are written to the default shared preferences before the game starts,
        // so the consent state picks them up.
        app.getSharedPreferences("com.briberia.tablic_preferences", Context.MODE_PRIVATE).edit()
                .putString("IABTCF_TCString", "CPxyz").putInt("IABTCF_gdprApplies", 0).apply();
        GameActivity game = initializedGame();
        page(() -> bridge(game).getConsentState());
        // Takes the text between the first "(" and the final character, wraps it in brackets, and
        // parses it as a JSON array of arguments. The first argument is the state as a JSON
        // string.
        JSONObject state = new JSONObject(new org.json.JSONArray("[" + lastScript().substring(lastScript().indexOf('(') + 1,
                lastScript().length() - 1) + "]").getString(0));
        assertEquals("READY", state.getString("loadingState"));
        assertTrue(state.getBoolean("canRequestAds"));
        assertEquals(ConsentStatus.NOT_REQUIRED, state.getInt("status"));
        assertEquals("CPxyz", state.getJSONObject("iabTcfStrings").getString("IABTCF_TCString"));
        // gdprApplies, stored as the int 0, is reported as the string "0". The absent CmpSdkID is
        // reported as "-1".
        assertEquals("0", state.getJSONObject("iabTcfStrings").getString("IABTCF_gdprApplies"));
        assertEquals("-1", state.getJSONObject("iabTcfStrings").getString("IABTCF_CmpSdkID"));
        scripts().clear();
        // With consent not required, asking for the form produces exactly one script, a fresh
        // onConsentState.
        page(() -> bridge(game).showConsentForm());
        assertEquals(1, scripts().size());
        assertTrue(lastScript().startsWith(call("onConsentState", "").replace(")", "")));
    }

    @Test
    public void consentFormsWaitWhileLoadingAndFailAtOnceInError() throws Exception {
        GameActivity game = startGame(LoginType.PLAIN, null).get();
        // A bare manager on a game whose bridge was never initialized. It stays in LOADING until
        // the main looper runs.
        ConsentManager manager = new ConsentManager(game, null, null);
        List<FormError> dismissed = new ArrayList<>();
        // Both form requests made while loading are held, and their callbacks run only after
        // idle() finishes loading.
        manager.showConsentForm(dismissed::add);
        manager.showConsentFormIfRequired(dismissed::add);
        assertEquals(ConsentLoadingState.LOADING, manager.getConsentState().loadingState);
        assertTrue(dismissed.isEmpty());
        idle();
        assertEquals(2, dismissed.size());
        assertEquals(ConsentLoadingState.READY, manager.getConsentState().loadingState);

        // Reflection forces the ERROR state. A form request then fails at once with code -1000,
        // which is the third entry.
        Field state = ConsentManager.class.getDeclaredField("loadingState");
        state.setAccessible(true);
        state.set(manager, ConsentLoadingState.ERROR);
        manager.showConsentForm(dismissed::add);
        assertEquals(-1000, dismissed.get(2).getErrorCode());

        // The one-element array lets the lambda refer to the manager that is still being
        // constructed. That callback asks the same manager for the form again.
        ConsentManager[] second = new ConsentManager[1];
        second[0] = new ConsentManager(game, () -> second[0].showConsentForm(dismissed::add), null);
        second[0].showConsentForm(dismissed::add);
        // Running exactly two main-looper tasks adds one dismissal and leaves the manager in
        // SHOWING_FORM. The pending request completes only on the full idle.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(4, dismissed.size());
        assertEquals(ConsentLoadingState.SHOWING_FORM, second[0].getConsentState().loadingState);
        idle();
        assertEquals(5, dismissed.size());
    }

    @Test
    public void adsStayUninitializedWhenConsentDoesNotAllowThem() throws Exception {
        GameActivity game = initializedGame();
        // Reflection clears the updated flag on the shared consent information, so consent never
        // allows ads.
        Field updated = ConsentInformation.class.getDeclaredField("updated");
        updated.setAccessible(true);
        updated.set(UserMessagingPlatform.getConsentInformation(app), false);
        page(bridge(game)::initializeAdMob);
        // The sleep gives background work time to post before idle(). The absence check below is
        // only meaningful after that wait.
        Thread.sleep(200);
        idle();
        assertTrue(scripted("onConsentState"));
        assertFalse(scripted("onAdMobInitializationStatus"));
    }

    @Test
    public void adsInitializeAfterConsentThenLoadShowAndUnload() throws Exception {
        GameActivity game = initializedGame();
        JSBridge bridge = bridge(game);
        page(bridge::initializeAdMob);
        // Consent is gathered before ads start, so onConsentState appears, and the final status
        // reports the state READY.
        waitFor(() -> scripted("onAdMobInitializationStatus"));
        assertTrue(scripted("onConsentState"));
        assertTrue(lastScript().contains("\\\"state\\\":\\\"READY\\\""));

        page(() -> bridge.loadAdMobRewardedAd("unit-r", "load-1"));
        assertTrue(lastScript().startsWith(call("onAdMobRewardedAdLoaded", "\"load-1\",\"{\\\"adUnitId\\\":\\\"unit-r\\\"").replace(")", "")));
        int before = scripts().size();
        // Showing a loaded rewarded ad yields four scripts in order: showed, paid event, user
        // rewarded with one coin, and dismissed.
        page(() -> bridge.showAdMobRewardedAd("unit-r", "show-1", "user-1", null));
        List<String> shown = scriptsSince(before);
        assertEquals(4, shown.size());
        assertTrue(shown.get(0).startsWith(call("onAdMobRewardedAdShowed", "\"show-1\"").replace(")", "")));
        assertTrue(shown.get(1).startsWith(call("onAdMobRewardedAdPaidEvent", "\"show-1\"").replace(")", "")));
        assertTrue(shown.get(2).startsWith(call("onAdMobRewardedAdUserRewarded", "\"show-1\"").replace(")", ""))
                && shown.get(2).endsWith("\"{\\\"type\\\":\\\"coins\\\",\\\"amount\\\":1}\")"));
        assertTrue(shown.get(3).startsWith(call("onAdMobRewardedAdDismissed", "\"show-1\"").replace(")", "")));
        page(() -> bridge.unloadAdMobRewardedAd("unit-r"));
        // After unloading, the ad is gone, so showing fails with code -1.
        page(() -> bridge.showAdMobRewardedAd("unit-r", "show-2", null, null));
        assertTrue(lastScript().startsWith(call("onAdMobRewardedAdFailedToShow", "\"show-2\",\"unit-r\",\"{\\\"code\\\":-1").replace(")", "")));

        page(() -> bridge.loadAdMobInterstitialAd("unit-i", "load-2"));
        assertTrue(lastScript().startsWith(call("onAdMobInterstitialAdLoaded", "\"load-2\",\"{\\\"adUnitId\\\":\\\"unit-i\\\"").replace(")", "")));
        page(() -> bridge.showAdMobInterstitialAd("unit-i", "show-3"));
        assertTrue(lastScript().startsWith(call("onAdMobInterstitialAdDismissed", "\"show-3\"").replace(")", "")));
        page(() -> bridge.unloadAdMobInterstitialAd("unit-i"));
        page(() -> bridge.showAdMobInterstitialAd("unit-i", "show-4"));
        assertTrue(lastScript().startsWith(call("onAdMobInterstitialAdFailedToShow", "\"show-4\",\"unit-i\",\"{\\\"code\\\":-1").replace(")", "")));
        // An empty unit id produces a load error that echoes the empty id back to the page.
        page(() -> bridge.loadAdMobInterstitialAd("", "load-3"));
        assertTrue(lastScript().startsWith(call("onAdMobInterstitialAdLoadError", "\"load-3\",\"\"").replace(")", "")));
    }
}
