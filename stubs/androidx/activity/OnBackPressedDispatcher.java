// Replacement for AndroidX OnBackPressedDispatcher (served only as an AAR): back runs the last
// enabled callback that was added.
package androidx.activity;

import android.app.Activity;

import java.util.ArrayDeque;

public final class OnBackPressedDispatcher {
    private final ArrayDeque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.addFirst(callback);
    }

    /** Returns false when no enabled callback took the back press. */
    public boolean onBackPressed() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return true;
            }
        }
        return false;
    }
}
