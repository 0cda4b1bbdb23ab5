/*
 * Connects the web layer to Google sign-in through three Capacitor calls. `token` asks the Google
 * Identity authorization client for an access token for the given scopes, optionally for one
 * account, and shows the consent screen only when the call allows it. `pilihAkun` opens the system
 * account chooser and returns the chosen email. `buangToken` clears a token on a background
 * thread. Both screen flows park their pending call in a field that the launcher callback,
 * registered in `load`, takes and clears. Starting a new flow first rejects any call still waiting
 * with `BATAL`.
 */
package com.bradavan.warungpro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "AkunGoogle")
public class AkunGooglePlugin extends Plugin {
    /**
     * Launches Google's consent screen and works with `panggilanMenunggu`, just as `peluncurAkun`
     * works with `panggilanAkun`.
     */
    private ActivityResultLauncher<IntentSenderRequest> peluncurIzin;
    private ActivityResultLauncher<Intent> peluncurAkun;
    /**
     * Holds at most one `token` call waiting for consent. It is set only in `token` and cleared by
     * the `peluncurIzin` callback.
     */
    private PluginCall panggilanMenunggu;
    private PluginCall panggilanAkun;

    @Override
    public void load() {
        // Registration happens in `load` because AndroidX only accepts `registerForActivityResult`
        // before the activity is started.
        peluncurAkun =
            getActivity().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    // The field is taken and cleared first, so a late or repeated result cannot
                    // settle the same call twice. A null field means no call is waiting.
                    PluginCall panggilan = panggilanAkun;
                    panggilanAkun = null;
                    if (panggilan == null) return;
                    Intent data = result.getData();
                    String email = data == null ? null : data.getStringExtra(
                        AccountManager.KEY_ACCOUNT_NAME
                    );
                    // A cancelled chooser and an OK result without an email both end as `BATAL`.
                    if (result.getResultCode() == Activity.RESULT_OK && !TextUtils.isEmpty(email)) {
                        JSObject hasil = new JSObject();
                        hasil.put("email", email);
                        panggilan.resolve(hasil);
                    } else {
                        panggilan.reject("Login dibatalkan.", "BATAL");
                    }
                }
            );
        peluncurIzin =
            getActivity().registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                (ActivityResult result) -> {
                    PluginCall panggilan = panggilanMenunggu;
                    panggilanMenunggu = null;
                    if (panggilan == null) return;
                    // Backing out of the consent screen gives a non-OK code or no data.
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                        panggilan.reject("Login dibatalkan.", "BATAL");
                        return;
                    }
                    try {
                        // Reads the real authorization result out of the returned intent. An
                        // `ApiException` here puts its status code into the message.
                        selesai(
                            panggilan,
                            klien().getAuthorizationResultFromIntent(result.getData())
                        );
                    } catch (ApiException e) {
                        panggilan.reject(
                            "Izin Google gagal: " + e.getStatusCode(),
                            "GAGAL",
                            e
                        );
                    }
                }
            );
    }

    private AuthorizationClient klien() {
        return Identity.getAuthorizationClient(getActivity());
    }

    @PluginMethod
    public void token(PluginCall call) {
        // Missing scopes default to an empty array, which is rejected below.
        JSArray scopes = call.getArray("scopes", new JSArray());
        List<Scope> daftarScope = new ArrayList<>();
        try {
            // Each entry goes through `String.valueOf`, so a number becomes its text. Any
            // exception while converting rejects the whole call.
            for (Object item : scopes.toList()) daftarScope.add(new Scope(String.valueOf(item)));
        } catch (Exception e) {
            call.reject("Daftar scope tidak valid.", "GAGAL", e);
            return;
        }
        if (daftarScope.isEmpty()) {
            call.reject("Scope wajib diisi.", "GAGAL");
            return;
        }

        String email = call.getString("email", "");
        // Comparing with `Boolean.TRUE` treats a null value as false.
        boolean interaktif = Boolean.TRUE.equals(
            call.getBoolean("interaktif", false)
        );
        AuthorizationRequest.Builder request = AuthorizationRequest.builder()
            .setRequestedScopes(daftarScope);
        // With no email the account is left unset, and the authorization client chooses it.
        if (!TextUtils.isEmpty(email)) {
            request.setAccount(new Account(email, "com.google"));
        }

        klien()
            .authorize(request.build())
            .addOnSuccessListener((AuthorizationResult result) -> {
                // No resolution means consent is already given and the token is in the result.
                if (!result.hasResolution()) {
                    selesai(call, result);
                    return;
                }
                // A non-interactive call stops here with `PERLU_IZIN`, so the web side can retry
                // with `interaktif` set to true.
                if (!interaktif) {
                    call.reject("Perlu persetujuan pengguna.", "PERLU_IZIN");
                    return;
                }
                PendingIntent intent = result.getPendingIntent();
                if (intent == null) {
                    call.reject("Google tidak memberi layar izin.", "GAGAL");
                    return;
                }
                // Only one consent flow waits at a time, so the older call is rejected.
                if (panggilanMenunggu != null) panggilanMenunggu.reject("Digantikan permintaan baru.", "BATAL");
                panggilanMenunggu = call;
                peluncurIzin.launch(
                    new IntentSenderRequest.Builder(intent.getIntentSender()).build()
                );
            })
            .addOnFailureListener((Exception e) ->
                call.reject("Tidak bisa menghubungi Google: " + e.getMessage(), "GAGAL", e)
            );
    }

    @PluginMethod
    public void pilihAkun(PluginCall call) {
        // Only `com.google` accounts are offered. The `true` argument asks Android always to show
        // the chooser, even when only one account exists.
        Intent intent = AccountManager.newChooseAccountIntent(
            null,
            null,
            new String[] { "com.google" },
            true,
            null,
            null,
            null,
            null
        );
        if (panggilanAkun != null) panggilanAkun.reject("Digantikan permintaan baru.", "BATAL");
        panggilanAkun = call;
        // If the launch throws, the field is reset so later results are ignored.
        try {
            peluncurAkun.launch(intent);
        } catch (Exception e) {
            panggilanAkun = null;
            call.reject("Pemilih akun tidak tersedia.", "TIDAK_ADA", e);
        }
    }

    @PluginMethod
    public void buangToken(PluginCall call) {
        String token = call.getString("token", "");
        // An empty token resolves at once, with nothing to clear.
        if (TextUtils.isEmpty(token)) {
            call.resolve();
            return;
        }
        // `clearToken` blocks, so it runs off the calling thread. Its errors are ignored and the
        // call always resolves.
        new Thread(() -> {
            try {
                GoogleAuthUtil.clearToken(getContext(), token);
            } catch (Exception ignored) {}
            call.resolve();
        }).start();
    }

    /**
     * Rejects when Google returned no access token. Otherwise it resolves with the scopes actually
     * granted, which can differ from those requested.
     */
    private void selesai(PluginCall call, AuthorizationResult result) {
        String accessToken = result.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            call.reject("Google tidak memberi token akses.", "GAGAL");
            return;
        }
        JSObject hasil = new JSObject();
        hasil.put("accessToken", accessToken);
        JSArray scopes = new JSArray();
        for (String scope : result.getGrantedScopes()) scopes.put(scope);
        hasil.put("scopes", scopes);
        call.resolve(hasil);
    }
}
