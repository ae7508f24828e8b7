// Stand-in for the AndroidX Credentials callback (sign-in service, served only as an AAR).
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
