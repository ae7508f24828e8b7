// Stand-in for the AndroidX Credentials request (sign-in service, served only as an AAR).
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) {
        this.options = options;
    }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        /**
         * Builds even with no options, unlike AndroidX, which throws IllegalArgumentException.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest(options);
        }
    }
}
