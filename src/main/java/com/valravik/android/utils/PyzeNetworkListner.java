/*
 * A BroadcastReceiver for connectivity-change broadcasts. On each broadcast it logs whether a
 * network is connected or connecting and passes that boolean to an optional callback.
 * RegisterPyzeNetworkListner creates a fresh receiver on each call, attaches the callback and
 * registers it with the given context. Calling it twice registers two receivers, and each change
 * then reaches both callbacks.
 */
package com.valravik.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PyzeNetworkListner extends BroadcastReceiver {
	
	private PyzeNetworkStatus mPyzeNetworkStatus;
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager  = (ConnectivityManager)
				context.   getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network means no network at all, so the result is false.
		boolean isConnect = ((netInfo != null) && netInfo.isConnectedOrConnecting());

		if(isConnect==true) {
			Log.i("NET","connected"+isConnect);
		}
		else {
			Log.i("NET","not connected"+isConnect);
		}
		// Only RegisterPyzeNetworkListner sets the callback, so an instance created any other way
		// just logs.
		if(mPyzeNetworkStatus!=null ){
			mPyzeNetworkStatus.onChangeNetwork(isConnect);
		}
		

	}
	/**
	 * @param context context used to register the receiver
	 * @param status : call back instance
	 */
	public static void RegisterPyzeNetworkListner(Context context , PyzeNetworkStatus status){
		PyzeNetworkListner pyzenetworklistner = new PyzeNetworkListner();
		pyzenetworklistner.mPyzeNetworkStatus = status;
		context.registerReceiver(pyzenetworklistner, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	public interface PyzeNetworkStatus {
		
		public void onChangeNetwork(boolean isConnected);
		
	}

}
