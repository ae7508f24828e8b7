/*
 * Runs the launch screen: it shows the login buttons, lays them out for the current orientation,
 * and collects the launching intent's app-link target, data URI, notification bundle and one-shot
 * flags. onCreate builds the views, reads the intent and caches the install referrer once.
 * onNewIntent re-reads the intent. onResume consumes the one-shot flags: an update prompt, else an
 * automatic or resumed login, then a toast. When Login reports success through onSignedIn, the
 * pending link and notification data are forwarded to GameActivity and cleared.
 */
package com.briberia.mobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.bolts.AppLinks;
import com.google.android.gms.common.SignInButton;

public class MainActivity extends BaseActivity {
    private static final int LOCAL_NETWORK_REQUEST_CODE = 4021;

    /**
     * Created in onCreate and destroyed in onDestroy; onResume starts or resumes it, and every
     * activity result is forwarded to it.
     */
    private Login login;
    /**
     * Set only from app-link data; it, dataUri and notificationBundle stay pending until
     * onSignedIn forwards and clears them.
     */
    private Uri targetUri;
    private Uri dataUri;
    private Bundle notificationBundle;
    /**
     * The next three fields are one-shot values set by readIntent; onResume resets each one to
     * false or null before acting on it, so each acts once.
     */
    private boolean updateApp = false;
    private String autoLoginType = null;
    private String toastMessage = null;

    /**
     * Kept so onDestroy can unregister the same instance; it stays null below API 33.
     */
    private OnBackInvokedCallback onBackInvokedCallback = null;
    private boolean localNetworkAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logDebug("main onCreate");
        // Handle the splash screen transition.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Sets the first layout from the starting configuration; onConfigurationChanged repeats
        // this on rotation.
        applyOrientation(getResources().getConfiguration());
        // Re-sizes the buttons after every layout pass of their container, so their width follows
        // the container's current width.
        findViewById(R.id.login_buttons).addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                        -> sizeLoginButtons());

        login = new Login(this);
        final SignInButton signInButton = findViewById(R.id.google_login_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_AUTO);
        // Restyles only the first TextView child of the Google button; the break stops the search
        // there.
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            final View child = signInButton.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                textView.setTypeface(null, Typeface.NORMAL);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                // The extra right padding is the new 15dp padding minus the old top padding, so it
                // shrinks the right padding when negative. At density 2, padding is 30px; an old
                // top padding of 8 adds 22px on the right.
                int left = padding - textView.getPaddingTop();
                textView.setPadding(textView.getPaddingLeft(), padding, textView.getPaddingRight() + left, padding);
                break;
            }
        }

        // API 33 and above use the platform back dispatcher. Older versions use the AndroidX
        // callback, which addCallback ties to this activity's lifecycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedCallback = () -> {
                logDebug("Main Activity handleBackPressed() from onBackInvokedCallback");
                handleBackPressed();
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
        } else {
            OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    logDebug("Main Activity handleBackPressed() from onBackPressedCallback");
                    handleBackPressed();
                }
            };
            getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        }

        // Reads the intent before onResume runs, so the one-shot flags are ready when it consumes
        // them.
        readIntent(getIntent());

        checkInstallReferrer();
    }

    /**
     * Clears targetUri first, so a new intent without app-link data drops an old target; dataUri
     * and notificationBundle are overwritten, possibly with null. updateApp becomes false when its
     * extra is absent.
     */
    private void readIntent(Intent originalIntent) {
        targetUri = null;
        Bundle applinkBundle = AppLinks.getAppLinkData(originalIntent);
        if (applinkBundle != null) {
            String target = applinkBundle.getString(Const.TARGET_URL);
            if (target != null) {
                targetUri = Uri.parse(target);
            }
        }

        dataUri = originalIntent.getData();
        if (dataUri != null) {
            logDebug("data uri: " + dataUri);
        }
        if (targetUri != null) {
            logDebug("App Link Target URI: " + targetUri);
        }
        notificationBundle = originalIntent.getBundleExtra(FcmConstants.ANDROID_NOTIFICATION_BUNDLE);
        updateApp = getAndRemoveExtra(originalIntent, Const.UPDATE_APP, false);
        autoLoginType = getAndRemoveExtra(originalIntent, Const.AUTO_LOGIN_TYPE);
        toastMessage = getAndRemoveExtra(originalIntent, Const.TOAST_MESSAGE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
        logDebug("Main activity onNewIntent");
    }

    /**
     * Caches the install referrer so the service is queried at most until an answer is stored. A
     * non-null cached URL skips the query; an unsupported feature stores an empty URL, which also
     * counts as cached. An unavailable service or another error stores nothing, so the next
     * onCreate tries again.
     */
    private void checkInstallReferrer() {
        final Prefs prefs = getPrefs();
        String currentReferrerUrl = prefs.getSetting(Prefs.INSTALL_REFERRER_URL, null);
        if (currentReferrerUrl != null) {
            // already cached
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        try {
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        switch (responseCode) {
                            case InstallReferrerResponse.OK: {
                                ReferrerDetails details = referrerClient.getInstallReferrer();
                                String referrerUrl = details.getInstallReferrer();
                                long clickTime = details.getReferrerClickTimestampSeconds();
                                long installTime = details.getInstallBeginTimestampSeconds();
                                logDebug("Install referrer URL: " + referrerUrl);
                                getPrefs().saveSetting(Prefs.INSTALL_REFERRER_URL, referrerUrl);
                                // Converts the referrer's seconds to milliseconds before saving,
                                // e.g. 5 becomes "5000"; the install time is stored the same way.
                                getPrefs().saveSetting(Prefs.INSTALL_REFERRER_CLICK_TIME, String.valueOf(clickTime * 1000));
                                getPrefs().saveSetting(Prefs.INSTALL_REFERRER_INSTALL_TIME, String.valueOf(installTime * 1000));
                                break;
                            }
                            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED: {
                                logWarn("Install referrer not supported");
                                getPrefs().saveSetting(Prefs.INSTALL_REFERRER_URL, "");
                                break;
                            }
                            case InstallReferrerResponse.SERVICE_UNAVAILABLE: {
                                logWarn("Install referrer service unavailable");
                                break;
                            }
                            default: {
                                logError("Install referrer setup failed with code " + responseCode);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        logError("Error reading install referrer: " + e.getMessage(), e);
                    } finally {
                        // Closes the connection after the single reading, whatever the response
                        // code or any exception.
                        referrerClient.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    logWarn("Install referrer service disconnected");
                }
            });
        } catch (Exception e) {
            // A failure to start the connection is only logged; nothing is cached, so a later
            // onCreate retries.
            logError("Error connecting InstallReferrerClient", e);
        }
    }

    /**
     * Opens privacy_policy.html in a LegalDocDialog, with a string resource as the message when
     * loading fails.
     */
    public void onPrivacyPolicyButtonClicked(View view) {
        new LegalDocDialog(this, R.string.privacy_policy_title,
                "privacy_policy.html", R.string.error_loading_privacy_dialog_message,
                "Privacy Policy").show();
    }

    public void onTermsOfServiceButtonClicked(View view) {
        new LegalDocDialog(this, R.string.terms_of_service_title,
                "terms_of_service.html", R.string.error_loading_terms_of_service_dialog_message,
                "Terms of Service").show();
    }

    /**
     * Shares its name with the updateApp flag. Update opens the Play Store, while Cancel calls
     * login.skipNext.
     */
    public void updateApp() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.update_dialog_title);
        alert.setMessage(R.string.update_dialog_message);
        alert.setPositiveButton(R.string.update_button_text, (dialog, which) -> openGooglePlayStore());
        alert.setNegativeButton(R.string.cancel_button_text, (dialog, which) -> login.skipNext());
        alert.show();
    }

    private void openGooglePlayStore() {
        // getPackageInfo throws NameNotFoundException when the Play Store package is missing. That
        // jumps straight to the manual-update dialog, as does a missing handler for the market
        // URI.
        PackageManager pm = getApplication().getPackageManager();
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            pm.getPackageInfo("com.android.vending", 0);
            final String packageName = getPackageName();
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.update_manually_title);
            alert.setMessage(R.string.update_manually_message);
            alert.setNeutralButton(R.string.ok_button_text, null);
            alert.show();
        }
    }

    /**
     * Does nothing if the activity is not active. A stored login type other than NONE that differs
     * from loginType makes the call obsolete: stored GOOGLE with FACEBOOK returns, while stored
     * NONE with GOOGLE saves GOOGLE and starts the game. Only the encoded query strings of the
     * URIs are passed on. The pending values are cleared so a later sign-in does not replay them.
     */
    void onSignedIn(final String loginType) {
        if (!isActivityActive()) {
            return;
        }
        String previousLoginType = getPrefs().getSetting(Prefs.LOGIN_TYPE, LoginType.NONE);
        if (!previousLoginType.equals(loginType) && !LoginType.NONE.equals(previousLoginType)) {
            // pending login is obsolete
            return;
        }
        getPrefs().saveSetting(Prefs.LOGIN_TYPE, loginType);

        Intent intent = new Intent(getApplicationContext(), GameActivity.class);
        intent.putExtra("loginType", loginType);
        if (targetUri != null) {
            intent.putExtra(Const.TARGET_QUERY, targetUri.getEncodedQuery());
        }
        if (dataUri != null) {
            intent.putExtra(Const.DATA_URI, dataUri.getEncodedQuery());
        }
        if (notificationBundle != null) {
            intent.putExtra(Const.NOTIFICATION_BUNDLE, notificationBundle);
        }
        targetUri = null;
        dataUri = null;
        notificationBundle = null;
        startActivity(intent);
    }

    private void handleBackPressed() {
        // Back moves the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        login.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    private void applyOrientation(Configuration config) {
        // In landscape the content runs horizontally: the image has zero width and fills the
        // height, and the buttons take weight 1 of the width. In portrait the content runs
        // vertically: the image gets zero height and the buttons wrap their content with weight 0.
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        ((LinearLayout) findViewById(R.id.main_content)).setOrientation(!landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        View imageView = findViewById(R.id.imageView);
        LinearLayout.LayoutParams imageLayout = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        imageLayout.width = landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        imageLayout.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        imageView.setLayoutParams(imageLayout);
        View loginButtons = findViewById(R.id.login_buttons);
        LinearLayout.LayoutParams loginButtonsLayout = (LinearLayout.LayoutParams) loginButtons.getLayoutParams();
        loginButtonsLayout.width = landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        loginButtonsLayout.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        loginButtonsLayout.weight = landscape ? 1 : 0;
        loginButtons.setLayoutParams(loginButtonsLayout);
    }

    private void sizeLoginButtons() {
        // this method is used to make the login buttons equal width and use at most 75% of the available width.
        final View loginButtons = findViewById(R.id.login_buttons);
        // Integer three quarters of the container width: 1000px gives 750. A width of 0 before the
        // first layout skips sizing.
        int desiredButtonWidth = 3 * loginButtons.getWidth() / 4;
        if (desiredButtonWidth > 0) {
            for (int id : new int[]{R.id.google_login_button, R.id.fb_login_button, R.id.guest_login_button}) {
                View button = findViewById(id);
                int padding = 0;
                if (id == R.id.google_login_button) {
                    // The Google button gets 9dp more than the others; at density 2 that makes it
                    // 768px instead of 750.
                    padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics());
                }
                ViewGroup.LayoutParams params = button.getLayoutParams();
                // Sets params only when the width changes. setLayoutParams causes another layout,
                // which fires the change listener again, so unconditional updates would loop.
                if (params.width != desiredButtonWidth + padding) {
                    params.width = desiredButtonWidth + padding;
                    button.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        login.destroy();
        // Unregisters only on API 33 and above, and only if onCreate registered the callback
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onBackInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
        }
    }

    @Override
    protected void onStart() {
        logDebug("main onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        logDebug("main onResume");
        super.onResume();

        // When askLocalNetworkPermission returns true, this resume stops here and the rest waits
        // for a later one.
        if (askLocalNetworkPermission()) {
            return;
        }

        // The update prompt takes precedence: this resume then neither starts nor resumes the
        // login, and no toast is shown.
        if (updateApp) {
            updateApp = false;
            updateApp();
            return;
        }
        // An automatic login type from the intent starts that login once; otherwise any existing
        // login is resumed.
        if (autoLoginType != null) {
            String loginType = autoLoginType;
            autoLoginType = null;
            login.start(loginType);
        } else {
            login.resume();
        }

        // The toast uses the application context and is shown once.
        if (toastMessage != null) {
            String message = toastMessage;
            toastMessage = null;
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        logDebug("main onPause");
        super.onPause();
    }

    private boolean askLocalNetworkPermission() {
        return false;
    }
}
