/*
 * Reports whether Android's ConnectivityManager has an active, connected network. InitiateSession
 * uses a false result to skip the server and go to offline login.
 */
package com.allavik.android.roampayapi4x.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectivity {

	private Context context;

	public NetworkConnectivity(Context ctx) {
		context = ctx;
	}

	protected Boolean isConnected() {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getActiveNetworkInfo();
		// A null NetworkInfo means no active network and counts as not connected.
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}
}
