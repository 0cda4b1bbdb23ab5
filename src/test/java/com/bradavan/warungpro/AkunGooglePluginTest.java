/*
 * Drives the AkunGoogle plugin end to end under Robolectric. Each test opens MainActivity through
 * Mulai.buka. panggil then posts a JSON message to the WebView's androidBridge interface, and
 * jawaban pumps every looper until the bridge evaluates a script carrying that call's callbackId.
 * Calls that open the consent screen or the account chooser stay pending until jawabLayarIzin or
 * receiveResult feeds back an activity result, and then the same id is polled again. Helpers that
 * read jawaban(nomor) assume the last call posted is the one being awaited.
 */
package com.bradavan.warungpro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The plugin is called as the web page calls it, through the bridge that MainActivity made. Grants
// stay in the process, so each test asks for scopes of its own.
@RunWith(RobolectricTestRunner.class)
public class AkunGooglePluginTest {
    private MainActivity activity;
    private WebView webView;
    /**
     * Last callbackId sent. It rises before each post, and JUnit makes a fresh instance for every
     * test, so ids start at 1 in each test.
     */
    private int nomor;

    @Before
    public void buka() {
        activity = Mulai.buka();
        webView = activity.getBridge().getWebView();
        // The device gets one Google account. The stub AuthorizationClient falls back to the first
        // device account when a call names none, and it refuses an account that is not on the
        // device.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("siti@gmail.com", "com.google"));
    }

    /** Posts a call as Capacitor's JavaScript does; gives its answer, or null while it waits. */
    private JSObject panggil(String metode, String opsi) throws Exception {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            ("{'type':'message','callbackId':'" + ++nomor + "','pluginId':'AkunGoogle','methodName':'" + metode
                + "','options':" + opsi + "}").replace('\'', '"'));
        // The message went in with its single quotes turned into JSON double quotes, so option
        // values written here cannot contain an apostrophe.
        return jawaban(nomor);
    }

    /**
     * Polls up to 25 rounds, about half a second of sleeps, since an answer may come from another
     * thread. Each round idles every looper so that posted main-thread work runs.
     */
    private JSObject jawaban(int id) throws Exception {
        for (int i = 0; i < 25; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, so an answer that a later script
            // overwrote before this poll is not seen.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The result JSON is the text between the script's first '(' and last ')'.
                JSObject hasil = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                // On success this gives the call's data, or an empty object when it resolved with
                // none, so buangToken shows length 0. On failure it gives the error object, which
                // carries code and message.
                return hasil.getBool("success") ? hasil.getJSObject("data", new JSObject()) : hasil.getJSObject("error");
            }
            Thread.sleep(20);
        }
        // null means the call is still waiting, for example behind an open consent screen.
        return null;
    }

    private JSObject token(String scope, boolean interaktif) throws Exception {
        // interaktif decides whether a missing grant opens the consent screen, leaving the call
        // pending, or fails at once.
        return panggil("token", "{'scopes':['" + scope + "'],'interaktif':" + interaktif + "}");
    }

    /** Answers the consent screen that token launched, giving back the intent the screen got. */
    private JSObject jawabLayarIzin(int kode, boolean denganIntent) throws Exception {
        ShadowActivity.IntentSenderRequest layar = shadowOf(activity).getLastIntentSenderRequest();
        layar.send();
        Intent diterima = shadowOf(activity.getApplication()).getNextStartedActivity();
        // send() fired the stub's pending intent, so the started Intent carries the akun and scope
        // extras. Passing an empty Intent instead drops them, and the stub then throws
        // DEVELOPER_ERROR.
        shadowOf(activity).callOnActivityResult(layar.requestCode, kode, denganIntent ? diterima : new Intent());
        return jawaban(nomor);
    }

    @Test
    public void aplikasiTerbukaDenganPlugin() {
        assertTrue(activity.getBridge().getPlugin("AkunGoogle").getInstance() instanceof AkunGooglePlugin);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void tokenSetelahIzin() throws Exception {
        // With no grant and not interactive, the call fails with PERLU_IZIN instead of opening a
        // screen.
        assertEquals("PERLU_IZIN", token("drive", false).getString("code"));
        // Interactive: the consent screen opens and the call stays pending, so there is no answer
        // yet.
        assertNull(token("drive", true));
        JSObject hasil = jawabLayarIzin(RESULT_OK, true);
        assertEquals("\"drive\"", hasil.getJSONArray("scopes").join(","));
        // Once granted, the token comes without the consent screen.
        assertEquals(hasil.getString("accessToken"), token("drive", false).getString("accessToken"));
    }

    @Test
    public void tokenDitolak() throws Exception {
        // An empty list and a list holding an empty string get different messages.
        assertEquals("Scope wajib diisi.", panggil("token", "{'scopes':[]}").getString("message"));
        assertEquals("Daftar scope tidak valid.", token("", true).getString("message"));
        // The named account is not on the device.
        String opsi = "{'scopes':['email'],'email':'asing@gmail.com'}";
        // The stub answers SIGN_IN_REQUIRED for an account that is not on the device, and the
        // plugin reports it with this prefix.
        assertTrue(panggil("token", opsi).getString("message").startsWith("Tidak bisa menghubungi Google: "));
        // Cancelled or failed screens never grant kalender, so each token call here opens a fresh
        // screen.
        token("kalender", true);
        assertEquals("BATAL", jawabLayarIzin(RESULT_CANCELED, true).getString("code"));
        token("kalender", true);
        // Without the stub's extras the result fails as DEVELOPER_ERROR, whose status code is 10.
        assertEquals("Izin Google gagal: 10", jawabLayarIzin(RESULT_OK, false).getString("message"));
        // A newer consent screen rejects the call still waiting on the older one.
        token("kalender", true);
        token("kalender", true);
        // The newer call still waits, so the older call's BATAL is still the last evaluated
        // script.
        assertEquals("BATAL", jawaban(nomor - 1).getString("code"));
    }

    @Test
    public void buangTokenMemberiTokenBaru() throws Exception {
        token("sheets", true);
        String lama = jawabLayarIzin(RESULT_OK, true).getString("accessToken");
        // Clearing the token empties the stub's entry, so the next token call issues a new UUID
        // even though the scope is still granted.
        assertEquals(0, panggil("buangToken", "{'token':'" + lama + "'}").length());
        assertNotEquals(lama, token("sheets", false).getString("accessToken"));
        // An empty token is accepted and still resolves with no data.
        assertEquals(0, panggil("buangToken", "{'token':''}").length());
    }

    @Test
    public void pilihAkunLewatPemilihAndroid() throws Exception {
        panggil("pilihAkun", "{}");
        // The chooser is started for a result and is limited to Google accounts.
        Intent pemilih = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"com.google"}, pemilih.getStringArrayExtra("allowableAccountTypes"));
        // The chosen name comes back as given. dewi is not on the device, yet her name is still
        // returned.
        shadowOf(activity).receiveResult(pemilih, RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "dewi@gmail.com"));
        assertEquals("dewi@gmail.com", jawaban(nomor).getString("email"));
        panggil("pilihAkun", "{}");
        // A cancelled chooser that returns no data is answered with BATAL.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals("BATAL", jawaban(nomor).getString("code"));
        // With no activity that takes the chooser's intent, it cannot launch.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("TIDAK_ADA", panggil("pilihAkun", "{}").getString("code"));
    }
}
