/*
 * Runs WLBackendAdapter against a real AppBackend started on a free local port, serving the sample
 * apps from the stubs folder under the key "key1". A new backend is started before each test and
 * stopped after it, so the base URL changes per test and every expected URL is built from m_url.
 * One test follows the success path from the manifest list to the home app and a bundle download
 * with its progress callbacks. The other checks how a wrong key, a missing file and a stopped
 * server each set getLastError.
 */
package com.solrelio.wlhostlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrelio.appbackend.AppBackend;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.plugininterfaceslib.interfaces.IBackendAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WLBackendAdapterTest {
	private final AppBackend m_backend = new AppBackend(new File("stubs/com/solrelio/appbackend/sampleapps"), "key1");
	private String m_url;

	@Before
	public void startBackend() throws Exception {
		// start(0) lets the backend pick a free port and returns it.
		m_url = "http://127.0.0.1:" + m_backend.start(0);
	}

	@After
	public void stopBackend() {
		m_backend.stop();
	}

	@Test(timeout = 20000)
	public void manifestsHomeAppAndBundleComeFromTheBackend() throws Exception {
		WLBackendAdapter adapter = new WLBackendAdapter(m_url, "key1");
		List<IAppManifest> apps = adapter.downloadAppManifests();
		assertEquals(3, apps.size());
		// The notes app is second in the list, and its getIndex of 1 matches that position.
		IAppManifest notes = apps.get(1);
		assertEquals("com.example.notes", notes.getId());
		assertEquals(m_url + "/files/notes/bundle/index.html", notes.getStartUrl());
		assertTrue(notes.getAppPermissions().isPermissionGranted("com.solrelio.wlhost.scaleinjectplugin"));
		assertEquals(1, notes.getIndex());
		assertEquals(m_url + "/files/home/index.html", adapter.downloadHomeApp().getStartUrl());

		// sizes[0] keeps the announced total and sizes[1] the last progress value; both equal to
		// the bundle length means progress ran up to the full size.
		final int[] sizes = new int[2];
		byte[] bundle = adapter.downloadFile(notes.getBundle(), new IBackendAdapter.IDownloadWatcher() {
			@Override
			public void onSizeRetrieved(int size) {
				sizes[0] = size;
			}

			@Override
			public void onProgress(int receivedSize) {
				sizes[1] = receivedSize;
			}
		});
		assertEquals(bundle.length, sizes[0]);
		assertEquals(bundle.length, sizes[1]);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle));
		assertEquals("index.html", zip.getNextEntry().getName());
		assertNull(adapter.getLastError());
	}

	@Test(timeout = 20000)
	public void failuresMapToBackendErrors() throws Exception {
		// The key differs from the backend's "key1", so the manifest request is refused.
		WLBackendAdapter adapter = new WLBackendAdapter(m_url, "other key");
		assertNull(adapter.downloadAppManifests());
		assertEquals(EBackendError.INVALID_KEY, adapter.getLastError());

		assertNull(adapter.downloadFile(m_url + "/files/notes/missing.png", null));
		assertEquals(EBackendError.SERVER_CONNECTION_ERROR, adapter.getLastError());

		m_backend.stop();
		// The old adapter already holds SERVER_CONNECTION_ERROR, so a new one is made for the
		// stopped server's case.
		adapter = new WLBackendAdapter(m_url, "key1");
		assertNull(adapter.downloadHomeApp());
		assertEquals(EBackendError.SERVER_CONNECTION_ERROR, adapter.getLastError());
	}
}
