/*
 * Gets a push registration token for service alerts. It returns the token cached in the app's
 * private preferences when present, and otherwise registers with Google Cloud Messaging on a
 * background task and caches the new token. A cached token reaches the PickerCallback at once on
 * the calling thread, and a new one arrives on the main thread after the task ends.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvalio.CTPM.TransitActivity;

import java.io.IOException;

public class AlertPackageResolver {

	public static void requestPushToken(Context context, final PickerCallback callback) {
		fetchPushToken(false, context, callback);
	}

	public static void fetchPushToken(final boolean force, final Context context,
			final PickerCallback callback) {
		final SharedPreferences prefs =
				context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
		final String alertPushkey = "alert_push_token";
		String existingToken = prefs.getString(alertPushkey, null);
		if (existingToken == null || force) {
			// Without Play Services the callback is never called.
			if (!TransitActivity.playServicesAvailable) {
				return;
			}

			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String reg;
					try {
						reg = GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
						prefs.edit().putString(alertPushkey, reg).apply();
					} catch (IOException ex) {
						reg = null;
					}
					return reg;
				}

				@Override
				protected void onPostExecute(String result) {
					deliverToken(result);
				}

				protected void deliverToken(String result) {
					callback.onTokenReceived(result);
				}
			}.execute(null, null, null);
		} else {
			callback.onTokenReceived(existingToken);
		}
	}

	public interface PickerCallback {
		void onTokenReceived(String token);
	}

}
