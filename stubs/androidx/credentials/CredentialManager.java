// Stand-in for the AndroidX CredentialManager (sign-in service, served only as an AAR). The device's
// Google account is one ID token that a test hands in with setDeviceGoogleIdToken. With it, every
// request gets a GoogleIdTokenCredential; without it, a silent request fails with
// NoCredentialException and the interactive prompt is closed by the user
// (GetCredentialCancellationException). Answers come on the caller's executor.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private static volatile String deviceGoogleIdToken;

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public static void setDeviceGoogleIdToken(String idToken) {
        deviceGoogleIdToken = idToken;
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final String idToken = deviceGoogleIdToken;
        executor.execute(() -> {
            if (idToken != null) {
                callback.onResult(new GetCredentialResponse(GoogleIdTokenCredential.of(idToken)));
            } else if (request.options.stream().allMatch(CredentialOption::isSilent)) {
                callback.onError(new NoCredentialException("No credentials available"));
            } else {
                callback.onError(new GetCredentialCancellationException("activity is cancelled by the user."));
            }
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                          Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
