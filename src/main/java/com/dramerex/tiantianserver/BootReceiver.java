/*
 * Starts TiantianService on any broadcast delivered here, without checking the intent's action.
 */
package com.dramerex.tiantianserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Start the server service when a broadcast is received
 *
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Command.TAG, "Tiantian Server is booting up.");
		Intent intentService = new Intent(context, TiantianService.class);
		// If the service is already running, its onCreate is not called again, so no second socket
		// is opened.
		context.startService(intentService);
	}
}
