// Stand-in for Play services' AuthorizationRequest: Google sign-in cannot run here.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class AuthorizationRequest {
    List<Scope> scopes;
    Account akun;

    public static Builder builder() {
        return new Builder();
    }

    /** Fills the request it then gives. */
    public static final class Builder extends AuthorizationRequest {
        public Builder setRequestedScopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder setAccount(Account akun) {
            this.akun = akun;
            return this;
        }

        public AuthorizationRequest build() {
            // Returns the builder itself; Play services' build() makes a separate request object.
            return this;
        }
    }
}
