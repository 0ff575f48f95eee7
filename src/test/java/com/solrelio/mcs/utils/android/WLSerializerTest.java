/*
 * Checks that favourite devices stored through WLSerializer in SharedPreferences are read back by
 * a fresh ConnectionManager using the same preferences name, that non-favourite devices are not
 * returned, and that a stored value which cannot be deserialized yields the caller's default
 * object.
 */
package com.solrelio.mcs.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.solrelio.mcs.connectionmanager.ConnectionManager;
import com.solrelio.mcs.connectionmanager.PeerDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WLSerializerTest {

	@Test
	public void favouritesSurviveANewConnectionManager() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectionManager first = new ConnectionManager();
		first.setSerializer(new WLSerializer(context, "ConnectionManager"));
		first.start();
		PeerDevice favourite = new PeerDevice("Car", "ServerSocket", "10.0.0.2:5000");
		favourite.setFavorite(true);
		// Devices are fed straight into the manager, without any connection method, to build its
		// device list.
		first.onDeviceFound(favourite);
		first.onDeviceFound(new PeerDevice("Other", "ServerSocket", "10.0.0.3:5000"));
		// The second manager sees only what the first had stored by the time it terminated.
		first.terminate();

		ConnectionManager second = new ConnectionManager();
		second.setSerializer(new WLSerializer(context, "ConnectionManager"));
		second.start();
		// With no method ID and true, scanDevices returns the stored favourites, here with no
		// connection method registered.
		List<PeerDevice> favourites = second.scanDevices(null, true);
		assertEquals(1, favourites.size());
		assertEquals("Car", favourites.get(0).getName());
		// Equal to the original though read back as a separate object.
		assertEquals(favourite, favourites.get(0));
		assertTrue(favourites.get(0).isFavorite());

		// what cannot be read back gives the default
		context.getSharedPreferences("ConnectionManager", Context.MODE_PRIVATE).edit()
				.putString("FavoriteDevices", "not serialized").commit();
		ArrayList<PeerDevice> empty = new ArrayList<PeerDevice>();
		// The identity check requires the very default instance passed in, not a new empty list.
		assertTrue(new WLSerializer(context, "ConnectionManager").loadObjectS("FavoriteDevices", empty) == empty);
	}
}
