// The start: Robolectric plays the device, boots it and prints what the input method would type
package com.dramerex.tiantianserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Boots a simulated device and keeps it running for a set time. The boot broadcast goes out first,
 * and the service it asks to start is then created and started by hand. After that the main looper
 * is drained every 50 ms, so the service's posted work and the receiver's printing run on this
 * test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("IME input: " + intent.getStringExtra(Command.EXTRA_CONTENT));
			}
		}, new IntentFilter(Command.ACTION_IME_INPUT));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling runs the boot handling, which records the service start that
		// getNextStartedService reads on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		// Building from the recorded intent gives the service the intent it was started with;
		// startCommand passes flags 0 and start id 1.
		Robolectric.buildService(TiantianService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Run length comes from the device.seconds system property, 60 by default; for example,
		// -Ddevice.seconds=5 keeps the loop going for 5000 ms.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("device.seconds", 60);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
