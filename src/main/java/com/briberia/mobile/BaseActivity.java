/*
 * Base activity that sets up edge-to-edge drawing, lifecycle flags, preferences, analytics and
 * logging for its subclasses. onCreate turns off decor fitting, so each setContentView override
 * then installs an insets listener on the content view. That listener stores the latest window
 * insets, derives safe-area insets from them, pads the root view to match and calls the
 * overridable hooks. Prefs and analytics are created in onCreate, so getPrefs, the logging methods
 * that store entries and logEvent rely on onCreate having run first.
 */
package com.briberia.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Volatile so threads other than the UI thread read the current value set by onResume, onPause
	 * and onDestroy.
	 */
	private volatile boolean activityActive = false;
	private volatile boolean activityDestroyed = false;
	/**
	 * Both stay null until the insets listener first runs after a setContentView call.
	 */
	private WindowInsetsCompat windowInsets = null;
	private Insets safeAreaInsets = null;
	private View rootView = null;
	/**
	 * Null until onCreate, so anything calling getPrefs or the storing log methods before then
	 * gets null.
	 */
	private Prefs prefs = null;
	private FirebaseAnalytics firebaseAnalytics;

	protected WindowInsetsCompat getWindowInsets() {
		return windowInsets;
	}

	protected Insets getSafeAreaInsets() {
		return safeAreaInsets;
	}

	protected View getRootView() {
		return rootView;
	}

	public Prefs getPrefs() {
		return prefs;
	}

	protected FirebaseAnalytics getFirebaseAnalytics() {
		return firebaseAnalytics;
	}

	public boolean isActivityActive() {
		return activityActive;
	}

	public boolean isActivityDestroyed() {
		return activityDestroyed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With decor fitting off, content draws under the system bars, so the padding applied in
		// applyEdgeToEdgeInsets is what keeps it clear of them.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.briberia_black));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.briberia_black));

		// Set the status bar and navigation bar content to light colors
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);

		// The application context is passed, so Prefs does not hold a reference to this activity.
		prefs = new Prefs(getApplicationContext());
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityActive = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityActive = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.activityDestroyed = true;
	}

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView variant reinstalls the listener, because the content view found by
		// id must already have its layout in place.
		applyEdgeToEdgeInsets();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		applyEdgeToEdgeInsets();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		applyEdgeToEdgeInsets();
	}

	/**
	 * Calculates safe-area insets from window insets object by taking the largest of the
	 * system bar, display cutout and keyboard insets<br>
	 *
	 * @param windowInsets window insets to calculate safe-area from
	 * @return calculated safe-area insets or null if provided insets are null
	 */
	@Nullable
	protected Insets calculateSafeAreaInsets(WindowInsetsCompat windowInsets) {
		if (windowInsets == null) {
			return null;
		}
		Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		Insets notch = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
		Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

		// Left, top and right take the larger of the bar and cutout insets; bottom takes the
		// larger of the bar and keyboard insets, so an open keyboard of 300 over a 48 navigation
		// bar gives a bottom of 300.
		return Insets.of(
				Math.max(systemBars.left, notch.left),
				Math.max(systemBars.top, notch.top),
				Math.max(systemBars.right, notch.right),
				Math.max(systemBars.bottom, keyboard.bottom)
		);
	}

	protected void applyEdgeToEdgeInsets() {
		rootView = findViewById(android.R.id.content);
		if (rootView == null) {
			logError("Panic: root view not available!!!");
		} else {
			// The lambda captures this activity and writes its fields, so the getters return
			// values from the latest dispatch.
			ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
				WindowInsetsCompat oldWindowInsets = this.windowInsets;
				Insets oldSafeAreaInsets = safeAreaInsets;
				this.windowInsets = windowInsets;
				safeAreaInsets = calculateSafeAreaInsets(windowInsets);
				logDebug("Window insets for " + getClass().getSimpleName() + " changed from: " + oldWindowInsets + " to: " + this.windowInsets);
				logDebug("Safe area for " + getClass().getSimpleName() + " changed from: " + oldSafeAreaInsets + " to: " + safeAreaInsets);
				// When the new insets equal the stored ones, padding and both hooks are skipped,
				// but the layout callback below is still posted.
				if (Objects.equals(oldWindowInsets, this.windowInsets)) {
					logDebug("Ignoring window insets update, nothing updated");
				} else {
					v.setPadding(safeAreaInsets.left, safeAreaInsets.top, safeAreaInsets.right, safeAreaInsets.bottom);
					// onWindowInsetsChanged always runs before onSafeAreaInsetsChange, and the
					// second runs only when the derived safe area itself differs.
					onWindowInsetsChanged(oldWindowInsets);
					if (Objects.equals(oldSafeAreaInsets, safeAreaInsets)) {
						logDebug("Ignoring safe area insets update, nothing updated");
					} else {
						onSafeAreaInsetsChange(oldSafeAreaInsets);
					}
					logDebug("root view " + v.getWidth() + " x " + v.getHeight());
				}
				// Posting defers the callback until after the pending layout pass, so
				// onRootViewLaidOut sees sizes that include the new padding.
				rootView.post(() -> onRootViewLaidOut(rootView));
				// Returning CONSUMED stops the insets from reaching child views, since the root
				// padding already accounts for them.
				return WindowInsetsCompat.CONSUMED;
			});
		}
	}

	/**
	 * Empty hook that runs after every insets dispatch, changed or not; subclasses override it to
	 * act on the final root size.
	 */
	protected void onRootViewLaidOut(View rootView) {
	}

	/**
	 * Safe-area insets changed callback, override it to do something about safe-area insets change<br>
	 * For example, by default the content view paddings are set to match new safe-area insets so
	 * if you do not need something extra, you do not need to do anything here
	 *
	 * @param oldSafeAreaInsets safe-area insets before they changed
	 */
	protected void onSafeAreaInsetsChange(Insets oldSafeAreaInsets) {
	}

	/**
	 * Window insets changed callback, override it to do something about window insets change<br>
	 * By default no action is required here if the activity is using the {@link BaseActivity}'s
	 * safe-area insets handling since paddings are automatically applied internally
	 *
	 * @param oldWindowInsets window insets before they changed
	 */
	protected void onWindowInsetsChanged(WindowInsetsCompat oldWindowInsets) {
	}

	/**
	 * Removing the key after reading means a later read of the same intent returns the default
	 * instead of the old value.
	 */
	protected boolean getAndRemoveExtra(Intent intent, String key, boolean defValue) {
		boolean value = intent.getBooleanExtra(key, defValue);
		intent.removeExtra(key);
		return value;
	}

	protected String getAndRemoveExtra(Intent intent, String key) {
		String value = intent.getStringExtra(key);
		intent.removeExtra(key);
		return value;
	}

	public boolean isGoogleLoggedIn(boolean onlyCheckTokenValidity) {
		String googleIdToken = this.getPrefs().getSetting(Prefs.GOOGLE_ID_TOKEN, null);
		if (googleIdToken != null && !googleIdToken.isEmpty()) {
			try {
				// Splits the stored token on dots and decodes the second segment with URL-safe
				// Base64 as JSON; a token without a second segment or with bad JSON lands in the
				// catch and yields false.
				String[] googleIdTokenParts = googleIdToken.split("\\.");
				JSONObject idTokenData = new JSONObject(new String(Base64.decode(googleIdTokenParts[1].getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE), StandardCharsets.UTF_8));
				// The iat and exp claims are seconds, so they are multiplied by 1000 to give the
				// milliseconds Date expects.
				Date issuedAt = new Date(idTokenData.getLong("iat") * 1000);
				Date expiresAt = new Date(idTokenData.getLong("exp") * 1000);
				this.logDebug("Google token issued at " + issuedAt + " expires at " + expiresAt);

				// When the flag is true the result is true as soon as the payload parses; only
				// when it is false is the expiry compared with the current time.
				if (onlyCheckTokenValidity) {
					return true;
				} else {
					return expiresAt.getTime() > System.currentTimeMillis();
				}
			} catch (Exception e) {
				this.logWarn("Error checking google token: " + e.getMessage(), e);
				return false;
			}
		} else {
			return false;
		}
	}

	public void logError(String msg) {
		this.logError(msg, null);
	}

	/**
	 * Errors and warnings go to Logger and are also stored through Prefs with levels 1 and 2; info
	 * goes only to Logger.
	 */
	public void logError(String msg, Throwable t) {
		Logger.debug(msg, t);
		this.log(1, msg);
	}

	public void logWarn(String msg) {
		this.logWarn(msg, null);
	}

	public void logWarn(String msg, Throwable t) {
		Logger.debug(msg, t);
		this.log(2, msg);
	}

	public void logInfo(String msg) {
		this.logInfo(msg, null);
	}

	public void logInfo(String msg, Throwable t) {
		Logger.debug(msg, t);
	}

	public void logDebug(String msg) {
		this.logDebug(msg, null);
	}

	public void logDebug(String msg, Throwable t) {
	}

	/**
	 * Needs prefs from onCreate, since it calls getPrefs without a null check.
	 */
	private void log(int logLevel, String msg) {
		this.getPrefs().addLog(logLevel, msg);
	}

	protected void showSslErrorDialog(SslErrorHandler handler, SslError error, String logPrefix, Runnable onCancel) {
		int msgResId = R.string.ssl_error_msg;
		switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID:
				msgResId = R.string.ssl_cert_not_valid_yet;
				break;
			case SslError.SSL_EXPIRED:
				msgResId = R.string.ssl_cert_expired;
				break;
			case SslError.SSL_IDMISMATCH:
				msgResId = R.string.ssl_host_mismatch;
				break;
			case SslError.SSL_UNTRUSTED:
				msgResId = R.string.ssl_auth_not_trusted;
				break;
		}
		String msg = this.getString(msgResId) + "\n" + this.getString(R.string.continue_anyway);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ssl_error_dialog_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.continue_button_text, (dialog, which) -> {
			handler.proceed();
			this.logError(logPrefix + " SSL error: " + msg + ", url: " + error.getUrl() + ", continued");
		});
		builder.setNegativeButton(R.string.cancel_button_text, (dialog, which) -> {
			handler.cancel();
			if (onCancel != null) {
				onCancel.run();
			}
			this.logError(logPrefix + " SSL error: " + msg + ", url: " + error.getUrl() + ", cancelled");
		});
		builder.create().show();
	}

	public void logEvent(String eventName, Bundle params) {
		// Events are dropped once onDestroy has run.
		if (this.isActivityDestroyed()) {
			return;
		}
		this.getFirebaseAnalytics().logEvent(eventName, params);
	}
}
