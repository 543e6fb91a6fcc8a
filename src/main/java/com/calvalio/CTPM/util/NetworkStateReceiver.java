/*
 * Tracks whether the device has an active network and tells registered listeners when that
 * changes. The constructor seeds the connected flag from the current active network, then
 * registers this receiver for connectivity broadcasts on the application context. Each broadcast
 * recomputes the flag and notifies listeners only when it changes. isConnected re-reads the state
 * on demand. unregister has to be the last call, because it clears the context that the other
 * lookups use.
 */
package com.calvalio.CTPM.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

public class NetworkStateReceiver extends BroadcastReceiver {

	public interface ConnectivityListener {
		public void onConnectivityChanged(boolean hasConnectivity);
	}

	private Context appContext;
	/**
	 * A set, so a listener added twice is still notified once per change.
	 */
	private Set<ConnectivityListener> listeners = new HashSet<>();

	private boolean connected = false;

	public NetworkStateReceiver(Context context) {
		appContext = context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			connected = networkInfo.isConnectedOrConnecting();
		}

		appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregister() {
		if (appContext == null) {
			return;
		}
		try {
			appContext.unregisterReceiver(this);
			// After a successful unregister, isConnected throws because appContext is null.
			// Unregistering twice is ignored.
			appContext = null;
		} catch (IllegalArgumentException e) {

		}
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			connected = networkInfo.isConnectedOrConnecting();
		}
		return connected;
	}

	public void addListener(ConnectivityListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Listeners fire only when the freshly computed state differs from the stored flag. For
		// example, a broadcast reporting a connection while the flag is already true notifies
		// nobody.
		if (connected != (networkInfo != null && networkInfo.isConnectedOrConnecting())) {
			connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
			for (ConnectivityListener listener : listeners) {
				listener.onConnectivityChanged(connected);
			}
		}
	}
}
