/*
 * Sets up the app the way the plugin tests need it. buka registers an installed WebView package
 * before Robolectric builds MainActivity. tampilkan reads the bridge's private plugins map by
 * reflection to print its keys.
 */
package com.bradavan.warungpro;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

// The start (mvn -q test -Dtest=Mulai): Robolectric launches MainActivity as Android does;
// this prints the plugins its bridge registered and the page it loaded.
@RunWith(RobolectricTestRunner.class)
public class Mulai {
    /** Opens the app on a device that has a WebView, as a phone has. */
    static MainActivity buka() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start, postCreate, resume and visible, so the bridge and its
        // WebView exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tampilkan() throws Exception {
        Bridge bridge = buka().getBridge();
        // plugins is private in Bridge, so reflection opens it. If Capacitor renames that field,
        // this line fails with NoSuchFieldException.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugin: " + ((Map<?, ?>) plugins.get(bridge)).keySet() + "\nHalaman: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
