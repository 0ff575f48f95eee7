/*
 * Checks under Robolectric that the USB accessory connection method, once scanning, opens a
 * matching attached accessory through the connection manager and hands its layer to the status
 * listener. The scanning listener connects each found device at once, and the status listener puts
 * each connected layer into a queue that the test polls with a timeout. The test also checks that
 * init and scan add three broadcast receivers, that terminate removes them again, and that closing
 * the layer later clears the connected-device list.
 */
package com.solrelio.mcs.accessory.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.ConnectionManager;
import com.solrelio.mcs.connectionmanager.IDeviceStatusNotification;
import com.solrelio.mcs.connectionmanager.EConnectionResult;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidAccessoryConnectionMethodTest {
	/**
	 * Filled from onDeviceConnected, which may run on another thread, so a blocking queue lets the
	 * test wait with a timeout instead of racing the callback.
	 */
	private final BlockingQueue<IMCSDataLayer> m_layers = new LinkedBlockingQueue<IMCSDataLayer>();

	/**
	 * Makes the shadow USB manager report the accessory as attached before the attach broadcast
	 * goes out, so a receiver that asks the manager sees the same accessory as the intent extra.
	 */
	private static void attach(Application app, UsbAccessory accessory) {
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
		app.sendBroadcast(new Intent(AndroidAccessoryListener.ACTION_USB_ACCESSORY_ATTACHED)
				.putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
		// Broadcasts are delivered through the main looper; idling it runs the receivers before
		// this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test(timeout = 20000)
	public void matchingAccessoryIsOpenedAsTheConnection() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final ConnectionManager manager = new ConnectionManager();
		// a filter on model and version, as WLServer builds it from the settings
		manager.registerConnectionMethod(new AndroidAccessoryConnectionMethod(app, null, "weblinkClient", "1.0", null, null, null));
		manager.registerScanningNotification(new IDeviceScanningNotification() {
			@Override
			public boolean onDeviceScanningBegin(String connMethodID) {
				return true;
			}

			@Override
			public boolean onDeviceFound(PeerDevice device) {
				// Connecting from inside onDeviceFound means each accessory the method reports is
				// opened without further steps in the test.
				manager.connectDevice(device);
				return true;
			}

			@Override
			public void onDeviceLost(PeerDevice device) {
			}

			@Override
			public void onDeviceScanningEnd(String connMethodID) {
			}
		});
		manager.registerNotification(new IDeviceStatusNotification() {
			@Override
			public boolean onDeviceConnected(PeerDevice device, IMCSDataLayer layer) {
				m_layers.add(layer);
				return true;
			}

			@Override
			public boolean onFavoriteDeviceAvailable(PeerDevice device) {
				return true;
			}

			@Override
			public void onDeviceConnectFailed(PeerDevice device, EConnectionResult reason) {
			}

			@Override
			public void onDeviceDisconnected(PeerDevice device) {
			}

			@Override
			public void onAutoconnectFailed(EConnectionResult reason) {
			}
		});
		// Counted before init so the later checks compare against whatever receivers the
		// application already had.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		manager.init();
		manager.scanDevices(AndroidAccessoryConnectionMethod.ID, false);
		// init and one scan together add exactly three receivers, and all three must be gone after
		// terminate.
		assertEquals(receivers + 3, shadowOf(app).getRegisteredReceivers().size());

		// an accessory that gives no version matches no filter
		attach(app, new UsbAccessory("Other", "weblinkClient", null, null, null, (String) null));
		// The null only shows that no layer came within half a second for the accessory that lacks
		// a version.
		assertNull(m_layers.poll(500, TimeUnit.MILLISECONDS));

		UsbAccessory accessory = new UsbAccessory("Solrelio", "weblinkClient", "Head unit", "1.0", "http://localhost", "42");
		attach(app, accessory);
		AndroidAccessoryLayer layer = (AndroidAccessoryLayer) m_layers.poll(5, TimeUnit.SECONDS);
		assertSame(accessory, layer.getAccessory());
		// The device address joins manufacturer, model and version with commas, as the expected
		// string for this accessory shows.
		assertEquals("Solrelio,weblinkClient,1.0", manager.getConnectedDevices().get(0).getAddress());

		// terminate runs before closeConnection, so the connected-device entry must still be
		// cleared by the close report that arrives after the manager has terminated.
		manager.terminate();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
		layer.closeConnection();
		// the read thread reports the close once it has run down
		for (int i = 0; i < 50 && manager.getConnectedDevices().size() > 0; i++) {
			Thread.sleep(100);
		}
		// Up to 50 waits of 100 ms give the read thread about five seconds to report the close.
		assertEquals(0, manager.getConnectedDevices().size());
	}
}
