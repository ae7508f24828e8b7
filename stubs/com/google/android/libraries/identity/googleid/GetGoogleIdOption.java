// Stand-in for the Google ID option (sign-in service, served only as an AAR): with
// filterByAuthorizedAccounts it is a silent request.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private final boolean filterByAuthorizedAccounts;

    private GetGoogleIdOption(boolean filterByAuthorizedAccounts) {
        this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
    }

    @Override
    protected boolean isSilent() {
        return filterByAuthorizedAccounts;
    }

    public static final class Builder {
        private boolean filterByAuthorizedAccounts = true;

        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            filterByAuthorizedAccounts = filter;
            return this;
        }

        /**
         * Ignored here; the SDK puts the server client ID in the request.
         */
        public Builder setServerClientId(String serverClientId) {
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelect) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(filterByAuthorizedAccounts);
        }
    }
}
