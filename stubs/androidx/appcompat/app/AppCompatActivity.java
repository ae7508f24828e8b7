// Replacement for AndroidX AppCompatActivity (served only as an AAR): an Activity with the back
// dispatchers and activity-result launchers, done on the framework's own calls. On this host the
// platform's OnBackInvokedDispatcher takes no app callbacks: the manifest flag that enables them
// (android:enableOnBackInvokedCallback) is unknown to Debian's aapt and to Robolectric's manifest
// parser. So the activity keeps those callbacks itself, and back runs the last one registered.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity {
    private static final int FIRST_REQUEST_CODE = 0xA000;
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher();
    private final List<Registration<?, ?>> registrations = new ArrayList<>();
    private final List<OnBackInvokedCallback> onBackInvokedCallbacks = new ArrayList<>();
    private final OnBackInvokedDispatcher onBackInvokedDispatcher = new OnBackInvokedDispatcher() {
        @Override
        public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
            onBackInvokedCallbacks.add(callback);
        }

        @Override
        public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
            onBackInvokedCallbacks.remove(callback);
        }
    };

    @Override
    public OnBackInvokedDispatcher getOnBackInvokedDispatcher() {
        return onBackInvokedDispatcher;
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        if (!onBackInvokedCallbacks.isEmpty()) {
            onBackInvokedCallbacks.get(onBackInvokedCallbacks.size() - 1).onBackInvoked();
        } else if (!onBackPressedDispatcher.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * This stub accepts a registration in any lifecycle state and numbers request codes from
     * 0xA000, unlike AndroidX, which throws once the activity is started.
     */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        Registration<I, O> registration = new Registration<>(FIRST_REQUEST_CODE + registrations.size(), contract, callback);
        registrations.add(registration);
        return registration;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Registration<?, ?> registration : registrations) {
            if (registration.requestCode == requestCode) {
                registration.deliver(resultCode, data);
            }
        }
    }

    private final class Registration<I, O> extends ActivityResultLauncher<I> {
        final int requestCode;
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(int requestCode, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        @Override
        public void launch(I input) {
            startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
