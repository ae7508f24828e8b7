// Stand-in for the AndroidX Credentials option type (sign-in service, served only as an AAR):
// silent options offer only accounts that are already authorized.
package androidx.credentials;

public abstract class CredentialOption {
    protected abstract boolean isSilent();
}
