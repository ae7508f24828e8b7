// Stand-in for the AndroidX Credentials exception GetCredentialException (sign-in service, served only as an AAR).
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
