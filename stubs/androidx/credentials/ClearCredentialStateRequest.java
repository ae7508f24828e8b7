// Stand-in for the AndroidX Credentials clear request (sign-in service, served only as an AAR).
package androidx.credentials;

public final class ClearCredentialStateRequest {
}
