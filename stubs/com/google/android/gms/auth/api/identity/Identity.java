// Stand-in for Play services' Identity: Google sign-in cannot run here.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public class Identity {
    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
