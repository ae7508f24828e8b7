// Stand-in for the AndroidX Credentials exception ClearCredentialException (sign-in service, served only as an AAR).
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {
    public ClearCredentialException(String message) {
        super(message);
    }
}
