/*
 * Hosts the game as a web page inside a WebView and connects it to native services: ads with
 * consent, billing, sounds, sharing, SMS, the notification permission, Facebook reauthorization
 * and store links. onResume picks one of four paths: resume the running page, resume an unfinished
 * login, go back through MainActivity, or build the game URL and load it. That URL carries the
 * screen size, locale and launch extras. The WebClient tracks the main game load and flags errors
 * from main-frame failures and from the page title. onLoadError then schedules reloads, and the
 * seventh reload request logs off instead. Results of native work reach the page through jsBridge
 * callbacks, and consentManager is created in onResume, so consent and ad calls depend on it
 * having run.
 */
package com.briberia.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.briberia.mobile.billing.BillingManager;
import com.briberia.mobile.consent.ConsentManager;
import com.briberia.mobile.consent.ConsentState;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import im.delight.android.audio.SoundManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the WebView, JSBridge, sound, billing and ad state. Public methods that start asynchronous
 * work report their outcome through jsBridge callbacks, not through return values.
 */
public class GameActivity extends BaseActivity {
  /**
   * Request code passed to requestPermissions for the notification permission;
   * onRequestPermissionsResult reacts only to results that carry this same code.
   */
  private static final int NOTIFICATIONS_REQUEST_CODE = 83205452;
  /**
   * Fractions of the display width that applyOrientation uses to size the progress bar.
   */
  private static final float PROGRESS_WIDTH_PORTRAIT = 0.8f; // 80%
  private static final float PROGRESS_WIDTH_LANDSCAPE = 0.5f; // 50%
  /**
   * Window used by isLoginResumable: a login begun less than this many milliseconds before a pause
   * or resume is left to continue instead of being stopped or reloaded.
   */
  private static final long LOGIN_RESUME_WINDOW = 120000L; // 2min

  private View imageView;

  /**
   * Launch extras read in onResume and appended to the game URL; showWebView clears them, so they
   * go only with the load that picked them up.
   */
  private String targetQuery = null;
  private String dataUri = null;
  private Bundle notificationBundle = null;
  /**
   * Set by onRenderProcessGone when the renderer dies while the activity is not active; onResume
   * then routes through MainActivity.
   */
  private volatile boolean crashed = false;
  /**
   * Wall-clock time of the last onPause, or 0 once a resume has handled it; onResume measures the
   * pause length from it.
   */
  private long pauseTime = 0;
  /**
   * Counts reload() calls since the last full load in onResume; the seventh call logs off instead
   * of reloading.
   */
  private int reloadCount = 0;

  /**
   * Start of the current load, used only to log how long loading took.
   */
  private volatile long loadStartTime = System.currentTimeMillis();
  /**
   * Lets checkWebViewTitle judge the title once per main page load; onPageStarted resets it
   * together with loadError.
   */
  private volatile boolean titleChecked = false;
  private volatile boolean loadError = false;
  /**
   * URL of the current main game page load, or null when the last started page was something else;
   * title and error checks ignore pages that do not match it.
   */
  private String mainUrl = null;
  /**
   * Keeps onLoadError from posting a second delayed reload while one is already waiting.
   */
  private boolean reloadScheduled = false;
  /**
   * Set when onResume wanted a full load but the root view had no size yet; onRootViewLaidOut
   * performs that load later.
   */
  private boolean loadPending = false;

  private TextView statusText;
  private ProgressBar progress;
  private Handler handler;
  private WebView webView;
  private String loginType;
  /**
   * Usable size sent to the page, computed in loadGameIntoWebView; 0 until the first load.
   */
  private int screenWidth = 0;
  private int screenHeight = 0;
  private SoundManager soundManager = null;
  /**
   * Request id of the share in progress, or null when no share is waiting for a result.
   */
  private volatile String shareRequestId = null;
  private ActivityResultLauncher<Intent> sharingActivityResultLauncher;
  /**
   * Together these make MobileAds initialization run once: started is claimed atomically before
   * the SDK call, and finished is set in the SDK callback.
   */
  private final AtomicBoolean adMobInitializeStarted = new AtomicBoolean(false);
  private final AtomicBoolean adMobInitializeFinished = new AtomicBoolean(false);
  private CallbackManager facebookCallbackManager;
  private FacebookCallback<LoginResult> reauthorizeDataAccessCallback;
  private ConsentManager consentManager = null;
  /**
   * Loaded ads keyed by ad unit id, so a second load of the same unit replaces the first; the show
   * methods look ads up here.
   */
  private final Map<String, AdUnitWrapper<RewardedAd>> adMobLoadedRewardedAds =
      new ConcurrentHashMap<>();
  private final Map<String, AdUnitWrapper<InterstitialAd>> adMobLoadedInterstitialAds =
      new ConcurrentHashMap<>();
  private JSBridge jsBridge;
  private BillingManager billingManager;
  private OnBackInvokedCallback onBackInvokedCallback = null;

  /**
   * Marks the load as failed when the title is null, empty or contains any of the listed lowercase
   * substrings. It is called from both onReceivedTitle and onPageFinished, and only the first call
   * per main page load judges the title.
   */
  private void checkWebViewTitle(String title) {
    logDebug("checking title: " + title);
    if (titleChecked) {
      return;
    }
    titleChecked = true;
    if (title == null
        || title.isEmpty()
        || title.toLowerCase().contains("found")
        || title.toLowerCase().contains("available")
        || title.toLowerCase().contains("dostupn")
        || title.toLowerCase().contains("доступн")) {
      logWarn("Game load title check failed: " + title);
      loadError = true;
    }
  }

  /**
   * Stops the page and shows the error text. Then, only while the activity is active, it schedules
   * one reload 500 ms later. The posted task clears reloadScheduled first and checks the activity
   * state again, since the activity may have paused during the delay.
   */
  private void onLoadError() {
    if (isActivityDestroyed()) {
      return;
    }

    stopLoading();
    updateStatus(getString(R.string.error_loading_game_message));
    if (!isActivityActive()) {
      logDebug("not reloading because activity paused");
      return;
    }
    if (reloadScheduled) {
      return;
    }

    reloadScheduled = true;
    handler.postDelayed(
        () -> {
          reloadScheduled = false;
          if (isActivityActive()) {
            reload();
          }
        },
        500);
  }

  /**
   * Precondition: onResume has run, because consentManager is created there.
   */
  public ConsentState getConsentState() {
    return consentManager.getConsentState();
  }

  /**
   * Shows the consent form whether or not it is required, and reports the resulting state to the
   * page when it closes, with or without a form error.
   */
  public void showConsentForm() {
    consentManager.showConsentForm(
        formError -> {
          logDebug("Consent form dismissed after showing form");
          jsBridge.onConsentState(consentManager.getConsentState());
        });
  }

  /**
   * Asks for consent when the consent manager says it is needed and starts the SDK once requests
   * are allowed. The direct check after the call covers consent given in an earlier session. If
   * both paths fire, the started flag in doInitializeMobileAdsSdk turns the second call into a
   * status report or a skip.
   */
  public void initializeAdMob() {
    if (isActivityDestroyed()) {
      return;
    }
    logDebug("Initializing admob");

    consentManager.showConsentFormIfRequired(
        formError -> {
          jsBridge.onConsentState(consentManager.getConsentState());
          if (consentManager.canRequestAds()) {
            doInitializeMobileAdsSdk();
          }
        });
    if (consentManager.canRequestAds()) {
      doInitializeMobileAdsSdk();
    }
  }

  /**
   * The first caller claims the started flag and initializes the SDK on a new thread. Later
   * callers re-report the status if initialization has finished, or do nothing while it is still
   * running.
   */
  private void doInitializeMobileAdsSdk() {
    if (isActivityDestroyed()) {
      return;
    }
    if (adMobInitializeStarted.getAndSet(true)) {
      if (adMobInitializeFinished.get()) {
        jsBridge.onAdMobInitializationStatus(MobileAds.getInitializationStatus());
      } else {
        logDebug("Skipping MobileAds initialization callback: initialization in progress");
      }
      return;
    }

    new Thread(
            () ->
                MobileAds.initialize(
                    this,
                    initializationStatus -> {
                      // Finished is set before the destroyed check, and the bridge call is posted
                      // to the main looper through handler.
                      adMobInitializeFinished.set(true);
                      if (isActivityDestroyed()) {
                        logDebug("Activity destroyed in MobileAds initialization callback");
                        return;
                      }
                      handler.post(
                          () -> {
                            logDebug("MobileAds initialized: " + initializationStatus.getAdapterStatusMap());
                            jsBridge.onAdMobInitializationStatus(initializationStatus);
                          });
                    }))
        .start();
  }

  public Map<String, AdUnitWrapper<RewardedAd>> getAdMobLoadedRewardedAds() {
    return adMobLoadedRewardedAds;
  }

  /**
   * Loads a rewarded ad for the unit and reports success or failure to the page with the request
   * id that asked for it.
   */
  public void loadAdMobRewardedAd(String requestId, String adUnitId) {
    AdRequest adRequest = new AdRequest.Builder().build();
    RewardedAd.load(
        this,
        adUnitId,
        adRequest,
        new RewardedAdLoadCallback() {
          @Override
          public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            logDebug(loadAdError.getMessage());
            jsBridge.onAdMobRewardedAdLoadError(requestId, adUnitId, loadAdError);
          }

          @Override
          public void onAdLoaded(RewardedAd ad) {
            // Paid events read the request id from the wrapper when they fire. After
            // showAdMobRewardedAd replaces it, an event is attributed to the showing request, not
            // the loading one.
            AdUnitWrapper<RewardedAd> adUnitWrapper = new AdUnitWrapper<>(ad, requestId);
            adMobLoadedRewardedAds.put(adUnitId, adUnitWrapper);
            ad.setOnAdMetadataChangedListener(() -> jsBridge.onAdMobRewardedAdMetadataChanged(ad));
            ad.setOnPaidEventListener(
                value ->
                    jsBridge.onAdMobRewardedAdPaidEvent(
                        adUnitWrapper.getRequestId(), ad, value));
            jsBridge.onAdMobRewardedAdLoaded(requestId, ad);
          }
        });
  }

  /**
   * Reports a failure with code -1 when no ad for the unit is loaded. Otherwise the wrapper takes
   * the new request id, and the full-screen callbacks, verification options and reward callback
   * are attached before show.
   */
  public void showAdMobRewardedAd(
      String requestId, String adUnitId, String serverUserId, String customData) {
    AdUnitWrapper<RewardedAd> aw = adMobLoadedRewardedAds.get(adUnitId);
    if (aw == null) {
      jsBridge.onAdMobRewardedAdFailedToShow(requestId, adUnitId, new AdError(-1, "The ad is not loaded", ""));
      return;
    }
    RewardedAd ad = aw.getAd();
    aw.setRequestId(requestId);
    ad.setFullScreenContentCallback(
        new FullScreenContentCallback() {
          @Override
          public void onAdShowedFullScreenContent() {
            jsBridge.onAdMobRewardedAdShowed(requestId, ad);
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            jsBridge.onAdMobRewardedAdFailedToShow(requestId, adUnitId, adError);
          }

          @Override
          public void onAdDismissedFullScreenContent() {
            jsBridge.onAdMobRewardedAdDismissed(requestId, ad);
          }
        });
    // Options are built only when at least one value is given; otherwise they are set to null so
    // options from an earlier show of the same ad object do not carry over.
    if (serverUserId != null || customData != null) {
      ServerSideVerificationOptions.Builder aov = new ServerSideVerificationOptions.Builder();
      if (serverUserId != null) {
        aov.setUserId(serverUserId);
      }
      if (customData != null) {
        aov.setCustomData(customData);
      }
      ad.setServerSideVerificationOptions(aov.build());
    } else {
      ad.setServerSideVerificationOptions(null);
    }
    ad.show(this, rewardItem -> jsBridge.onAdMobRewardedAdUserRewarded(requestId, ad, rewardItem));
  }

  public Map<String, AdUnitWrapper<InterstitialAd>> getAdMobLoadedInterstitialAds() {
    return adMobLoadedInterstitialAds;
  }

  /**
   * Same flow as the rewarded load, without the metadata listener.
   */
  public void loadAdMobInterstitialAd(String requestId, String adUnitId) {
    AdRequest adRequest = new AdRequest.Builder().build();

    InterstitialAd.load(
        this,
        adUnitId,
        adRequest,
        new InterstitialAdLoadCallback() {
          @Override
          public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            logDebug(loadAdError.getMessage());
            jsBridge.onAdMobInterstitialAdLoadError(requestId, adUnitId, loadAdError);
          }

          @Override
          public void onAdLoaded(@NonNull InterstitialAd ad) {
            AdUnitWrapper<InterstitialAd> adUnitWrapper = new AdUnitWrapper<>(ad, requestId);
            adMobLoadedInterstitialAds.put(adUnitId, adUnitWrapper);
            ad.setOnPaidEventListener(
                value ->
                    jsBridge.onAdMobInterstitialAdPaidEvent(
                        adUnitWrapper.getRequestId(), ad, value));
            jsBridge.onAdMobInterstitialAdLoaded(requestId, ad);
          }
        });
  }

  /**
   * Same flow as showAdMobRewardedAd, without verification options or a reward callback.
   */
  public void showAdMobInterstitialAd(String requestId, String adUnitId) {
    AdUnitWrapper<InterstitialAd> aw = adMobLoadedInterstitialAds.get(adUnitId);
    if (aw == null) {
      jsBridge.onAdMobInterstitialAdFailedToShow(
          requestId, adUnitId, new AdError(-1, "The ad is not loaded", ""));
      return;
    }
    InterstitialAd ad = aw.getAd();
    aw.setRequestId(requestId);

    ad.setFullScreenContentCallback(
        new FullScreenContentCallback() {
          @Override
          public void onAdShowedFullScreenContent() {
            jsBridge.onAdMobInterstitialAdShowed(requestId, ad);
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            jsBridge.onAdMobInterstitialAdFailedToShow(requestId, adUnitId, adError);
          }

          @Override
          public void onAdDismissedFullScreenContent() {
            jsBridge.onAdMobInterstitialAdDismissed(requestId, ad);
          }
        });
    ad.show(this);
  }

  /**
   * Registered in onCreate for the pending share action, not exported, and unregistered in
   * onDestroy.
   */
  private final BroadcastReceiver pendingShareBroadcastReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          onPendingShareIntent(context, intent);
        }
      };

  /**
   * Tells the page the messaging token changed; it is registered and unregistered like the share
   * receiver.
   */
  private final BroadcastReceiver fcmTokenUpdatedBroadcastReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          onFcmTokenUpdatedIntent(context, intent);
        }
      };

  /**
   * Sets up views, the WebView and its clients, sound, billing, receivers, the Facebook callback
   * and back handling; no page is loaded here, because that waits for onResume. The result
   * launcher is registered in onCreate because AndroidX requires launchers to be registered before
   * the activity starts.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    logDebug("game onCreate");
    super.onCreate(savedInstanceState);
    sharingActivityResultLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onShareActivityResult);

    setContentView(R.layout.activity_game);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    imageView = findViewById(R.id.imageView);
    webView = findViewById(R.id.webView);
    progress = findViewById(R.id.progressBar);
    progress.setMax(100);
    // applyOrientation and updateProgress read progress, so they must come after it is found.
    applyOrientation(getResources().getConfiguration());
    updateProgress(0);
    statusText = findViewById(R.id.statusText);
    // Main-looper handler used for delayed reloads and for posting callback work back to the UI
    // thread.
    handler = new Handler(getMainLooper());

    // Stored version code; a missing setting parses from the default string to 0.
    int appVersionCode = 0;
    try {
      //noinspection ConstantConditions
      appVersionCode = Integer.parseInt(getPrefs().getSetting(Prefs.APP_VERSION_CODE, "0"));
    } catch (NumberFormatException e) {
      logDebug("NumberFormatException in reading version code");
    }

    // A stored code below VERSION_CODE clears the WebView cache once and then stores VERSION_CODE.
    // The clear runs again only after the version code is raised. An unparsable stored value
    // counts as 0.
    if (BuildConfig.VERSION_CODE > appVersionCode) {
      logDebug("Clearing cache because of version update");
      webView.clearCache(true);
      getPrefs().saveSetting(Prefs.APP_VERSION_CODE, String.valueOf(BuildConfig.VERSION_CODE));
    }

    // The bridge is exposed to page JavaScript under its Android side name, and the WebView starts
    // hidden behind the loading screen until showWebView.
    jsBridge = new JSBridge(this, webView, "AndroidBridge", "JSBridge");
    webView.addJavascriptInterface(jsBridge, jsBridge.getAndroidSideName());
    hideWebView();
    webView.setWebViewClient(new WebClient());
    webView.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            updateProgress(newProgress);
          }

          @Override
          public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // Titles of pages other than the current main game load are ignored.
            if (mainUrl == null || !mainUrl.equals(view.getUrl())) {
              return;
            }

            checkWebViewTitle(title);
          }
        });

    // JavaScript, DOM storage and playback without a user gesture are enabled; text zoom 100 keeps
    // the system font size setting from scaling the page.
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    settings.setAllowContentAccess(true);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setTextZoom(100);
    settings.setDomStorageEnabled(true);

    startSoundManager();

    billingManager = new BillingManager(this, jsBridge.getBillingListener());
    ContextCompat.registerReceiver(
        this,
        pendingShareBroadcastReceiver,
        new IntentFilter(Const.PENDING_SHARE_BROADCAST_EVENT),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(
        this,
        fcmTokenUpdatedBroadcastReceiver,
        new IntentFilter(Const.FCM_TOKEN_UPDATED_BROADCAST_EVENT),
        ContextCompat.RECEIVER_NOT_EXPORTED);

    // Each outcome unregisters the callback that reauthorizeFBDataAccess registers, so one
    // registration serves one attempt.
    facebookCallbackManager = CallbackManager.Factory.create();
    reauthorizeDataAccessCallback =
      new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
          LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
          jsBridge.onFBReauthorizeDataAccess(loginResult, null);
        }

        @Override
        public void onCancel() {
          LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
          jsBridge.onFBReauthorizeDataAccess(null, null);
        }

        @Override
        public void onError(FacebookException exception) {
          LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
          jsBridge.onFBReauthorizeDataAccess(null, exception);
        }
      };

    // From API 33 back gestures go to OnBackInvokedDispatcher, and older versions use the AndroidX
    // dispatcher. Both hand the press to the page through handleBackPressed instead of finishing
    // the activity.
    if (Build.VERSION.SDK_INT
        >= Build.VERSION_CODES.TIRAMISU) { // OnBackInvokedDispatcher is available from SDK 33
      onBackInvokedCallback =
          () -> {
            logDebug("Game Activity handleBackPressed() from onBackInvokedCallback");
            handleBackPressed();
          };
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
    } else {
      OnBackPressedCallback backCallback =
          new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
              logDebug("Game Activity handleBackPressed() from onBackPressedCallback");
              handleBackPressed();
            }
          };
      getOnBackPressedDispatcher().addCallback(this, backCallback);
    }
  }

  /**
   * Registers the prepared callback and starts reauthorization; the result arrives through
   * onActivityResult, which feeds facebookCallbackManager.
   */
  public void reauthorizeFBDataAccess() {
    if (isActivityDestroyed()) {
      return;
    }
    LoginManager.getInstance()
        .registerCallback(facebookCallbackManager, reauthorizeDataAccessCallback);
    LoginManager.getInstance().reauthorizeDataAccess(this);
  }

  /**
   * Loads every sound listed in Sounds up front; playSound and stopSound treat a null manager as
   * closed.
   */
  private void startSoundManager() {
    soundManager = new SoundManager(this, 3);
    soundManager.start();
    for (int i = 0; i < Sounds.getSoundCount(); i++) {
      int resId = Sounds.getSoundResourceAt(i);
      soundManager.load(resId);
    }
  }

  /**
   * Switches from the loading screen to the page and drops the launch extras, so a later full load
   * does not resend them unless the intent brings new ones.
   */
  public void showWebView() {
    if (isActivityDestroyed()) {
      return;
    }
    progress.setVisibility(View.GONE);
    statusText.setVisibility(View.GONE);
    imageView.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    targetQuery = null;
    dataUri = null;
    notificationBundle = null;
  }

  public void hideWebView() {
    if (isActivityDestroyed()) {
      return;
    }
    progress.setVisibility(View.VISIBLE);
    statusText.setVisibility(View.VISIBLE);
    imageView.setVisibility(View.VISIBLE);
    webView.setVisibility(View.GONE);
  }

  public void updateStatus(String message) {
    statusText.setText(message);
  }

  /**
   * Negative values switch the bar to indeterminate, and 0 to 100 set determinate progress. Calls
   * are ignored while the bar is hidden, which includes WebChromeClient updates after the page is
   * shown.
   */
  public void updateProgress(int currentProgress) {
    if (progress.getVisibility() != View.VISIBLE) {
      return;
    }
    if (currentProgress >= 0) {
      progress.setIndeterminate(false);
      progress.setProgress(currentProgress);
    } else {
      progress.setIndeterminate(true);
    }
  }

  /**
   * Reloads the current page behind the loading screen, with an optional cache clear; unlike
   * reload it does not count toward the reload limit.
   */
  public void reloadClient(boolean clearCache) {
    if (isActivityDestroyed()) {
      return;
    }
    hideWebView();
    stopLoading();
    updateStatus(getString(R.string.updating_client_message));
    if (clearCache) {
      webView.clearCache(true);
    }
    loadStartTime = System.currentTimeMillis();
    jsBridge.reset();
    webView.reload();
  }

  /**
   * Exceptions from the WebView are logged and swallowed, so callers such as onLoadError and
   * logOff carry on.
   */
  public void stopLoading() {
    try {
      webView.stopLoading();
    } catch (Exception exception) {
      logDebug("Error stopping webView", exception);
    }
  }

  /**
   * Example: reloadCount is 0 after a full load. Calls one to six reload the page, and the seventh
   * raises it to 7 and logs off with the connection message instead.
   */
  public void reload() {
    if (isActivityDestroyed()) {
      return;
    }
    hideWebView();
    reloadCount += 1;
    if (reloadCount >= 7) {
      logDebug("Logging off because of too many reloads");
      logOff(LoginType.NONE, getString(R.string.unable_to_connect_message));
    } else {
      loadStartTime = System.currentTimeMillis();
      updateProgress(0);
      jsBridge.reset();
      webView.reload();
    }
  }

  /**
   * Passes the stored login type, or NONE when none is stored, as the auto login extra for
   * MainActivity.
   */
  public void reLogin() {
    logOff(getPrefs().getSetting(Prefs.LOGIN_TYPE, LoginType.NONE));
  }

  public void logOff() {
    logOff(LoginType.NONE);
  }

  /**
   * Sends the user to the home screen; this activity is not finished.
   */
  public void exit() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  public void logOff(String loginType) {
    logOff(loginType, null);
  }

  /**
   * Starts MainActivity with CLEAR_TOP, so when it is already in the task, the activities above
   * it, including this one, are finished. The toast extra is added only for non-empty messages,
   * and stopLoading is posted to the handler, not run directly.
   */
  public void logOff(String loginType, String toastMessage) {
    if (isActivityDestroyed()) {
      return;
    }
    logDebug("logging off, re login type: " + loginType);
    Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(Const.AUTO_LOGIN_TYPE, loginType);
    if (toastMessage != null && !toastMessage.isEmpty()) {
      intent.putExtra(Const.TOAST_MESSAGE, toastMessage);
    }

    handler.post(this::stopLoading);
    startActivity(intent);
  }

  /**
   * These compare against loginType, which onResume takes from the launch intent's loginType
   * extra; it is null before that.
   */
  public boolean isFbLogin() {
    return LoginType.FACEBOOK.equals(loginType);
  }

  public boolean isGoogleLogin() {
    return LoginType.GOOGLE.equals(loginType);
  }

  public boolean isPlainLogin() {
    return LoginType.PLAIN.equals(loginType);
  }

  public BillingManager getBillingManager() {
    return billingManager;
  }

  @Override
  protected void onStart() {
    logDebug("game onStart");
    super.onStart();
  }

  /**
   * Each of the four paths resets pauseTime to 0. The first two are a restart after a crash or a
   * pause over one hour, and a page resume for a started game paused under ten minutes. The other
   * two are a resume of a login begun under two minutes ago, and otherwise a fresh load built from
   * the launch extras.
   */
  @Override
  protected void onResume() {
    logDebug("game onResume start");
    super.onResume();
    if (consentManager == null) {
      consentManager = new ConsentManager(
          this,
          () -> {
            logDebug("Consent is updated successfully");
            jsBridge.onConsentState(consentManager.getConsentState());
          },
          formError -> {
            logDebug("Updating consent failed");
            jsBridge.onConsentState(consentManager.getConsentState());
          });
    }
    webView.onResume();
    long resumeTime = System.currentTimeMillis();
    long millisSincePause = resumeTime - pauseTime;
    // pauseTime > 0 keeps the first resume, which has no earlier pause, off the one-hour path.
    // Example: a pause at t followed by a resume at t + 3600001 ms exceeds 3600000 and restarts.
    if (crashed
        || (pauseTime > 0
            && millisSincePause > 1 * 60 * 60 * 1000)) { // 1h
      logDebug("Reloading game to check login credentials. Crashed: " + crashed);
      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      pauseTime = 0;
      logDebug("game onResume end");
      return;
    }
    // Example: a started game paused for 5 minutes (300000 ms, under 600000) only notifies the
    // page. On a first resume pauseTime is 0, so millisSincePause is the whole clock value and
    // this path is not taken.
    if (jsBridge.isStarted() && millisSincePause < 10 * 60 * 1000) { // 10min
      jsBridge.onResumed();
      pauseTime = 0;
      logDebug("game onResume end");
      return;
    }
    if (isLoginResumable(resumeTime)) {
      logDebug("Resuming logging-in but not started game");
      jsBridge.onResumed();
      pauseTime = 0;
      logDebug("game onResume end");
      return;
    }
    // Full load path: the reload limit starts over.
    reloadCount = 0;
    if (getIntent().hasExtra("loginType")) {
      loginType = getIntent().getStringExtra("loginType");
    }
    if (getIntent().hasExtra(Const.TARGET_QUERY)) {
      // Extras are removed from the intent once read, so a later full load from the same intent
      // does not reuse them.
      targetQuery = getAndRemoveExtra(getIntent(), Const.TARGET_QUERY);
    }
    if (getIntent().hasExtra(Const.DATA_URI)) {
      dataUri = getAndRemoveExtra(getIntent(), Const.DATA_URI);
    }
    if (getIntent().hasExtra(Const.NOTIFICATION_BUNDLE)) {
      notificationBundle = getIntent().getBundleExtra(Const.NOTIFICATION_BUNDLE);
      getIntent().removeExtra(Const.NOTIFICATION_BUNDLE);
    }
    // The URL carries the root view size, so loading waits for a laid-out view; otherwise
    // onRootViewLaidOut finishes it.
    if (getRootView() != null
        && getRootView().getWidth() > 0
        && getRootView().getHeight() > 0) {
      loadPending = false;
      loadGameIntoWebView();
    } else {
      logDebug("Load pending until root view gets dimensions");
      loadPending = true;
    }
    pauseTime = 0;
    logDebug("game onResume end");
  }

  /**
   * Completes a deferred load once the root view has a non-zero size, but only while the activity
   * is active and only if onResume left a load pending.
   */
  @Override
  protected void onRootViewLaidOut(View view) {
    if (!isActivityActive() || !loadPending) {
      return;
    }
    if (getRootView().getWidth() <= 0 || getRootView().getHeight() <= 0) {
      logDebug("Load still pending after root view layout until root view gets dimension");
      return;
    }
    loadPending = false;
    loadGameIntoWebView();
  }

  /**
   * Builds the game URL from the usable screen size, API level, locale and launch data, then loads
   * it behind the loading screen. Example: a 1080 x 2400 root with insets left 0, right 0, top 80
   * and bottom 48 sends screenWidth=1080 and screenHeight=2272.
   */
  private void loadGameIntoWebView() {
    logDebug("Reloading game to refresh it");

    StringBuilder url =
        new StringBuilder(
            "https://www.game-portal.example/mobile/tablic40/index.html?clientType=TABLIC&screenWidth=");
    screenWidth = getRootView().getWidth() - getSafeAreaInsets().left - getSafeAreaInsets().right;
    screenHeight = getRootView().getHeight() - getSafeAreaInsets().top - getSafeAreaInsets().bottom;
    url.append(screenWidth);
    url.append("&screenHeight=").append(screenHeight);
    url.append("&android_api_level=").append(Build.VERSION.SDK_INT);
    String locale = Prefs.getLocale();
    if (locale != null) {
      url.append("&lang=")
          .append(locale);
    }
    if (notificationBundle != null) {
      url.append("&android_notification=true");
      // Each notification key and value is URL-encoded, while targetQuery and dataUri are appended
      // as they are, so they must already be in query-string form.
      for (String key : notificationBundle.keySet()) {
        try {
          url.append("&")
              .append(URLEncoder.encode(key, StandardCharsets.UTF_8.name()))
              .append("=")
              .append(
                  URLEncoder.encode(
                      notificationBundle.getString(key), StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
          logDebug("Error adding android notification parameter " + key, e);
        }
      }
    }
    if (targetQuery != null) {
      url.append("&app_links_notification=true&").append(targetQuery);
    }
    if (dataUri != null) {
      url.append("&data_uri=true&").append(dataUri);
    }
    loadStartTime = System.currentTimeMillis();
    hideWebView();
    updateStatus(getString(R.string.loading_game));
    updateProgress(0);
    jsBridge.reset();
    webView.loadUrl(url.toString());
  }

  /**
   * A login still inside the resume window keeps loading; otherwise the page load is stopped.
   * pauseTime is recorded for the checks in onResume.
   */
  @Override
  protected void onPause() {
    logDebug("game onPause start");
    super.onPause();
    pauseTime = System.currentTimeMillis();
    if (!isLoginResumable(pauseTime)) {
      stopLoading();
    }
    webView.onPause();
    jsBridge.onPaused();
    logDebug("game onPause end");
  }

  /**
   * Example: a login started 90000 ms before now is under 120000 and resumable, while one started
   * 130000 ms before is not.
   */
  private boolean isLoginResumable(long now) {
    return jsBridge.isLoggingIn()
        && now - jsBridge.getLoginStartTime() < LOGIN_RESUME_WINDOW;
  }

  @Override
  protected void onStop() {
    logDebug("game onStop");
    super.onStop();
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyOrientation(newConfig);
  }

  /**
   * Example: portrait on a 1080-pixel-wide display gives 0.8 x 1080 = 864 pixels, and landscape at
   * 2400 gives 0.5 x 2400 = 1200.
   */
  private void applyOrientation(Configuration configuration) {
    float widthRatio =
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            ? PROGRESS_WIDTH_LANDSCAPE
            : PROGRESS_WIDTH_PORTRAIT;
    ViewGroup.LayoutParams params = progress.getLayoutParams();
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    params.width = (int) (widthRatio * displayMetrics.widthPixels);
    progress.setLayoutParams(params);
  }

  /**
   * Tears down sounds, then the bridge, WebView, billing, receivers and back callback, in that
   * order. The WebView stops loading and gets plain clients, so later callbacks no longer reach
   * this activity. It is then detached from its parent, blanked, destroyed and set to null.
   */
  @Override
  protected void onDestroy() {
    logDebug("game onDestroy start");
    if (soundManager != null) {
      soundManager.cancel();
      soundManager = null;
    }

    if (jsBridge != null) {
      jsBridge.onDestroy();
    }
    if (webView != null) {
      loadStartTime = System.currentTimeMillis();
      webView.stopLoading();
      webView.setWebViewClient(new WebViewClient());
      webView.setWebChromeClient(new WebChromeClient());
      ViewGroup parent = (ViewGroup) webView.getParent();
      if (parent != null) {
        parent.removeView(webView);
      }
      webView.loadUrl("about:blank");
      webView.destroy();
      webView = null;
    }
    if (billingManager != null) {
      billingManager.disconnect();
    }

    unregisterReceiver(pendingShareBroadcastReceiver);
    unregisterReceiver(fcmTokenUpdatedBroadcastReceiver);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onBackInvokedCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
    }

    super.onDestroy();
    logDebug("game onDestroy end");
  }

  private void handleBackPressed() {
    jsBridge.onBackPressed();
  }

  /**
   * Returns the installer package the package manager reports, which may be null, or "error" if
   * the query throws.
   */
  public String getInstallerPackageName() {
    PackageManager pm = getApplication().getPackageManager();
    String name;
    try {
      name = pm.getInstallerPackageName(getPackageName());
    } catch (Exception ignore) {
      name = "error";
    }
    return name;
  }

  /**
   * True when the store app package is installed on the device.
   */
  public boolean isGooglePlayStoreAvailable() {
    PackageManager pm = getApplication().getPackageManager();
    try {
      pm.getPackageInfo("com.android.vending", 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignore) {}
    return false;
  }

  /**
   * Opens this app's listing in the store app when its package is present. If the package is
   * missing or nothing handles the market link, it falls back to the web listing. If that also has
   * no handler, it only logs.
   */
  public void openGooglePlayStore() {
    PackageManager pm = getApplication().getPackageManager();
    Intent goToMarket = new Intent(Intent.ACTION_VIEW);
    goToMarket.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    try {
      pm.getPackageInfo("com.android.vending", 0);
      goToMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
      startActivity(goToMarket);
    } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
      logDebug("Play Store app not available, opening the store page", e);
      goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
      try {
        startActivity(goToMarket);
      } catch (ActivityNotFoundException e2) {
        logWarn("No app to open the store page", e2);
      }
    }
  }

  /**
   * volume and loop pass through to SoundManager unchanged, and ids without a resource are logged
   * and ignored.
   */
  public void playSound(int soundId, float volume, int loop) {
    if (soundManager == null) {
      logDebug("Tried to play sound " + soundId + " on closed sound manager");
      return;
    }
    // CARD_DROP_RANDOM picks a random card drop from ids 0 to 6.
    if (soundId == Sounds.CARD_DROP_RANDOM) {
      soundId = ThreadLocalRandom.current().nextInt(7);
    }
    int soundResource = Sounds.getSoundResource(soundId);
    if (soundResource >= 0) {
      soundManager.play(soundResource, volume, loop);
    } else {
      logDebug("Unknown sound id " + soundId);
    }
  }

  public void stopSound(int soundId) {
    if (soundManager == null) {
      logDebug("Tried to stop sound " + soundId + " on closed sound manager");
      return;
    }
    soundManager.cancel();
  }

  /**
   * The chosen target's class name is reported, or "unknown" when the broadcast carries no
   * component.
   */
  private void onPendingShareIntent(Context context, Intent intent) {
    ComponentName chosenComponent =
        intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
    if (chosenComponent != null) {
      logDebug("Share broadcast: " + chosenComponent.flattenToString());
    }
    String requestId = shareRequestId;
    if (requestId != null) {
      shareRequestId = null;
      jsBridge.onShareResult(
          requestId, chosenComponent == null ? "unknown" : chosenComponent.getClassName(), "ok");
    }
  }

  private void onFcmTokenUpdatedIntent(Context context, Intent intent) {
    jsBridge.onFcmTokenUpdated();
  }

  /**
   * An OK result is reported as a link share and any other code as a cancel.
   */
  private void onShareActivityResult(ActivityResult result) {
    String requestId = shareRequestId;
    if (requestId == null) {
      return;
    }
    shareRequestId = null;
    if (result.getResultCode() == RESULT_OK) {
      jsBridge.onShareResult(requestId, "link", "ok");
    } else {
      jsBridge.onShareResult(requestId, "android", "cancel");
    }
  }

  /**
   * Forwards every result to the Facebook callback manager so the flow started in
   * reauthorizeFBDataAccess can complete.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds a send intent from the non-null fields, optionally attaches a base64 PNG, and launches
   * a chooser whose sender callback reports the picked target. Any exception in the image step is
   * logged and the share goes on without the image; other failures are logged and nothing is
   * launched.
   */
  public void share(
      String title, String type, String subject, String text, String html, String png, String name,
      String requestId) {
    logDebug("Sharing " + title + "," + type + "," + text + "," + png);
    try {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(type);
      if (title != null) {
        intent.putExtra(Intent.EXTRA_TITLE, title);
      }
      if (text != null) {
        intent.putExtra(Intent.EXTRA_TEXT, text);
      }
      if (html != null) {
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
      }
      if (subject != null) {
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      }
      if (png != null) {
        try {
          byte[] decodedString = Base64.decode(png, Base64.DEFAULT);
          Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
          if (bitmap == null) {
            throw new Exception("Image can not be decoded");
          }
          // Files already in the shared cache folder are deleted first, so only this share's image
          // stays there, named from name plus .png.
          File dir = new File(getApplicationContext().getCacheDir(), "shared");
          if (!dir.exists()
              && !dir.mkdirs()) {
            logDebug("Could not create \"shared\" folder");
          }
          try {
            File[] files = dir.listFiles();
            if (files != null) {
              for (File file : files) {
                if (file.isFile()) {
                  if (!file.delete()) {
                    logDebug("Shared file not deleted: " + file.getName());
                  }
                }
              }
            }
          } catch (Exception e) {
            logDebug("Error deleting shared files", e);
          }
          File file = new File(dir, name + ".png");
          try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
          }
          // The image is offered as a FileProvider content URI, with read permission granted to
          // the receiving app.
          Uri photoUri =
              FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fileprovider", file);
          intent.putExtra(Intent.EXTRA_STREAM, photoUri);
          intent.setDataAndType(photoUri, getContentResolver().getType(photoUri));
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
          logError("Error decoding png image", e);
        }
      }
      // shareRequestId is set before launch. The chooser broadcast and the activity result each
      // read and clear it, so only the first of them reports the share.
      shareRequestId = requestId;
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares, and
      // FLAG_MUTABLE lets the system add the chosen component extra that onPendingShareIntent
      // reads.
      PendingIntent pendingIntent =
          PendingIntent.getBroadcast(
              this,
              0,
              new Intent(this, ShareBroadcastReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

      Intent shareIntent = Intent.createChooser(intent, title, pendingIntent.getIntentSender());
      sharingActivityResultLauncher.launch(shareIntent);
    } catch (Exception e) {
      logDebug("Error sharing image", e);
    }
  }

  /**
   * An empty grant array, which the platform delivers when the request is interrupted, is reported
   * as -2. Otherwise the first result is passed on: 0 for granted, -1 for denied.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == NOTIFICATIONS_REQUEST_CODE) {
      if (grantResults.length == 0) {
        jsBridge.onPostNotificationsPermission(-2);
      } else {
        jsBridge.onPostNotificationsPermission(grantResults[0]);
      }
    }
  }

  /**
   * Below API 33 notifications need no runtime permission, so granted is reported at once.
   */
  public void requestPostNotificationsPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ActivityCompat.requestPermissions(
          this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST_CODE);
    } else {
      jsBridge.onPostNotificationsPermission(PackageManager.PERMISSION_GRANTED);
    }
  }

  public boolean isPostNotificationsPermissionGranted() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED;
    }
    return true;
  }

  /**
   * Opens an SMS composer for the recipient. The body extra is added only when the trimmed text is
   * not blank, and a missing handler is only logged.
   */
  public void composeSmsMessage(String recipient, String text) {
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("smsto:" + recipient));
    if (text != null && !text.trim().isEmpty()) {
      intent.putExtra(Const.SMS_BODY, text.trim());
    }
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      logWarn("No app to compose an SMS", e);
    }
  }

  public int getScreenWidth() {
    return screenWidth;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  /**
   * Tracks which started page is the main game load and turns main-frame errors, bad titles, SSL
   * errors and renderer loss into reload or log off actions.
   */
  private class WebClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      logDebug("Loading started for: " + url);
      // Only a start of the game index page begins a tracked load: it clears the title and error
      // flags and records mainUrl. Any other start clears mainUrl, so its title and finish are
      // ignored.
      if (url == null) {
        mainUrl = null;
      } else if (url.startsWith("https://www.game-portal.example/mobile/tablic40/")
          && url.contains("index")) {
        titleChecked = false;
        loadError = false;
        mainUrl = url;
        updateProgress(0);
      } else {
        mainUrl = null;
      }
      super.onPageStarted(view, url, favicon);
    }

    /**
     * For the tracked page, the title is checked if onReceivedTitle did not already do so. An
     * error flagged by the title or by onReceivedError then triggers onLoadError.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      logDebug("Loading finished in " + (System.currentTimeMillis() - loadStartTime));
      super.onPageFinished(view, url);

      if (isActivityDestroyed()) {
        return;
      }
      if (mainUrl == null || !mainUrl.equals(url)) {
        logDebug("Page finished but not started for url " + url);
        return;
      }
      checkWebViewTitle(view.getTitle());
      if (loadError) {
        onLoadError();
      }
    }

    /**
     * Main-frame errors set loadError only for the tracked URL, and the flag is acted on in
     * onPageFinished; subresource errors are only logged.
     */
    @Override
    public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError webResourceError) {
      logDebug("Error loading page: " + request.toString() + " error: " + webResourceError.toString());
      if (request.isForMainFrame()) {
        if (mainUrl != null && mainUrl.equals(request.getUrl().toString())) {
          logWarn("Error loading main page, code " + webResourceError.getErrorCode() + ", url: "
                  + request.getUrl() + " description: "
                  + webResourceError.getDescription());
          loadError = true;
        }
      } else {
        logWarn("Game subresource load error: code " + webResourceError.getErrorCode()
                + ", url: " + request.getUrl() + " description: " + webResourceError.getDescription());
      }
    }

    /**
     * Passes onLoadError to the SSL dialog helper as its callback, with "Game" as the label.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      showSslErrorDialog(handler, error, "Game", GameActivity.this::onLoadError);
    }

    /**
     * Returning true tells the WebView the renderer loss was handled, so the app process is not
     * killed. While the activity is active it re-logs in, and otherwise crashed makes the next
     * onResume go through MainActivity.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      logDebug("Webview crashed");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        logError("Render process gone. Crash: " + " " + detail.didCrash() + ", url: " + view.getUrl());
      } else {
        logError("Render process gone. Crash: " + "unknown, url: " + view.getUrl());
      }
      if (isActivityActive()) {
        handler.post(GameActivity.this::reLogin);
      } else {
        crashed = true;
      }
      return true;
    }

    /**
     * Returning true from both overloads means the WebView does not load URLs the page navigates
     * to, and nothing else is done with them here. Loads started with loadUrl or reload do not
     * pass through these methods.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return true;
    }
  }
}
