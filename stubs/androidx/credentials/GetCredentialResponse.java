// Stand-in for the AndroidX Credentials response (sign-in service, served only as an AAR).
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential credential;

    GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
