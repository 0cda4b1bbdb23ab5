// Stand-in for Play services' GoogleAuthUtil (Google sign-in cannot run here): the tokens issued
// in this process, one an account, until cleared.
package com.google.android.gms.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAuthUtil {
    private static final Map<String, String> tokenAkun = new HashMap<>();

    /** The account's token: issued on first use, the same one until it is cleared. */
    public static synchronized String tokenUntuk(String email) {
        return tokenAkun.computeIfAbsent(email, akun -> UUID.randomUUID().toString());
    }

    /**
     * Drops the token from this map only; Play services' clearToken contacts Google.
     */
    public static synchronized void clearToken(Context context, String token) {
        tokenAkun.values().remove(token);
    }
}
