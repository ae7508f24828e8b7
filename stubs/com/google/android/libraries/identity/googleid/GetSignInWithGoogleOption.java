// Stand-in for the Sign in with Google option (sign-in service, served only as an AAR): it opens
// the interactive prompt.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    @Override
    protected boolean isSilent() {
        return false;
    }

    public static final class Builder {
        public Builder(String serverClientId) {
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption();
        }
    }
}
