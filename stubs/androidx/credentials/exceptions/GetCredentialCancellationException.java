// Stand-in for the AndroidX Credentials exception GetCredentialCancellationException (sign-in service, served only as an AAR).
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
