// Stand-in for Play services' AuthorizationClient: Google sign-in cannot run here. Scopes not yet
// granted go through the consent screen's intent, which grants them.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AuthorizationClient {
    private static final Map<String, Set<String>> izinAkun = new ConcurrentHashMap<>();
    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        Account[] akunPerangkat = AccountManager.get(context).getAccountsByType("com.google");
        Account akun = request.akun != null || akunPerangkat.length == 0 ? request.akun : akunPerangkat[0];
        if (!Arrays.asList(akunPerangkat).contains(akun)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        ArrayList<String> diminta = new ArrayList<>();
        for (Scope scope : request.scopes) diminta.add(scope.getScopeUri());
        if (izinAkun.getOrDefault(akun.name, Set.of()).containsAll(diminta)) {
            return Tasks.forResult(hasilToken(akun.name));
        }
        Intent layarIzin = new Intent("com.google.android.gms.auth.api.identity.IZIN")
            .putExtra("akun", akun.name)
            .putStringArrayListExtra("scope", diminta);
        return Tasks.forResult(new AuthorizationResult(null, null, PendingIntent.getActivity(
            context, 0, layarIzin, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        )));
    }

    /** Takes back the consent screen's intent: its scopes are granted to its account. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        String akun = data.getStringExtra("akun");
        ArrayList<String> scopes = data.getStringArrayListExtra("scope");
        if (akun == null || scopes == null) {
            throw new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR));
        }
        // In this stub the grant happens here when the intent comes back. In Play services the
        // consent screen grants, and this method only reads the result.
        izinAkun.computeIfAbsent(akun, a -> ConcurrentHashMap.newKeySet()).addAll(scopes);
        return hasilToken(akun);
    }

    private static AuthorizationResult hasilToken(String akun) {
        return new AuthorizationResult(GoogleAuthUtil.tokenUntuk(akun), new ArrayList<>(izinAkun.get(akun)), null);
    }
}
