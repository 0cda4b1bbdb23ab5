/*
 * Hosts the Capacitor bridge, registering the Google account plugin before `super.onCreate` builds
 * it.
 */
package com.bradavan.warungpro;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(AkunGooglePlugin.class);
		super.onCreate(savedInstanceState);
	}
}
