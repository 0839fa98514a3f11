/*
 * Checks the service under Robolectric: the boot broadcast must start it, UDP datagrams sent to
 * the server port must come back as input-method broadcasts with empty ones dropped, and with no
 * usable address no server may start. Tests that create the service set the tiantian.subnet system
 * property first, because system properties are shared by every test in the JVM.
 */
package com.dramerex.tiantianserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TiantianServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootStartsService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TiantianService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void relaysNonEmptyDatagrams() throws Exception {
		// Set before create so the service reads this value rather than one left behind by another
		// test.
		System.setProperty("tiantian.subnet", "127.0.0.");
		List<String> texts = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				texts.add(intent.getStringExtra(Command.EXTRA_CONTENT));
			}
		}, new IntentFilter(Command.ACTION_IME_INPUT));
		ServiceController<TiantianService> service = Robolectric.buildService(TiantianService.class).create();
		try (DatagramSocket socket = new DatagramSocket()) {
			// The empty string sits between two texts so the expected list shows it was skipped.
			// The last text is two Chinese characters, three bytes each in UTF-8, so it tests
			// multibyte decoding.
			for (String text : new String[] {"hello", "", "\u4f60\u597d"}) {
				byte[] data = text.getBytes("UTF-8");
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Command.SERVERPORT));
			}
		}
		// Polls up to 100 times at 50 ms, about 5 s, draining the looper so broadcasts from the
		// receive thread reach the receiver. Stopping at two texts still catches a delivered empty
		// string, since it would arrive second and make the list differ.
		for (int i = 0; i < 100 && texts.size() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("hello", "\u4f60\u597d"), texts);
		service.destroy();
		// the port is let go once the receive thread wakes from the closed socket
		for (int i = 0; ; i++) {
			try {
				new DatagramSocket(Command.SERVERPORT, InetAddress.getLoopbackAddress()).close();
				break;
			} catch (BindException e) {
				// Up to 21 tries at 50 ms, about one second, before the bind failure is rethrown
				// and fails the test.
				if (i == 20) throw e;
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void noAddressStartsNoServer() {
		// A value that yields no usable address, so creating the service must fail to open its
		// socket and log that failure.
		System.setProperty("tiantian.subnet", "none.");
		Robolectric.buildService(TiantianService.class).create();
		// Passes only if this exact message was logged under Command.TAG.
		assertTrue(ShadowLog.getLogsForTag(Command.TAG).stream().anyMatch(log -> log.msg.equals("initialize server socket failed.")));
	}
}
