// Stand-in for the AndroidX Credentials exception NoCredentialException (sign-in service, served only as an AAR).
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
