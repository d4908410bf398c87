/*
 * Reads the Google Play advertising ID on an AsyncTask and hands it to a callback.
 * getAdvertisingId starts a new task on each call. The task checks that Play Services is present
 * and available, then returns the ID from the background step. onPostExecute passes the result to
 * the callback on the main thread. The result is null if Play Services is unavailable, the user
 * limits ad tracking, or any exception occurs.
 */
package com.valravik.android.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlatformDependentUtils {
	public interface AdvertisingIdCallback {
		void onAdvertisingIdReceived(String aid) ;
	}

	private static class AdvertisingIdTask extends AsyncTask<String, String, String> {
		private AdvertisingIdCallback callback;
		private Context context;

		public AdvertisingIdTask(Context context, AdvertisingIdCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		protected String retrieveAdvertisingId(String... params) {
			String id = null;
			try {

				// If the Play Services library is missing at runtime, this throws, and the catch
				// below leaves id null.
				Class.forName("com.google.android.gms.common.GoogleApiAvailability");
				final int isGAvail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
				if (isGAvail == ConnectionResult.SUCCESS) {
					// This call blocks, so it must run here on the background thread and not on
					// the main thread.
					AdvertisingIdClient.Info gadInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					// When the user has limited ad tracking, null is returned and the ID is never
					// read.
					if (gadInfo.isLimitAdTrackingEnabled()) {
						return null;
					}
					id = gadInfo.getId();

				}
			} catch (Exception e) {
				Log.d("Advertising ID cannot be accessed");
			}
			return id;
		}

		@Override
		protected String doInBackground(String... params) {
			return retrieveAdvertisingId(params);
		}

		protected void deliverAdvertisingId(String adId) {
			super.onPostExecute(adId);
			callback.onAdvertisingIdReceived(adId);
		}

		@Override
		protected void onPostExecute (String adId) {
			deliverAdvertisingId(adId);

		}

	}

	public static void getAdvertisingId (Context context, AdvertisingIdCallback cbk) {
		AdvertisingIdTask aidt = new AdvertisingIdTask(context, cbk);
		// A new task is built on each call because an AsyncTask instance can execute only once.
		aidt.execute();
	}
}
