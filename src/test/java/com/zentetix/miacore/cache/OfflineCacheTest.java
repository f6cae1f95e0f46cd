package com.zentetix.miacore.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zentetix.miacore.core.SettingsModel;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An offline cache channel fetched from the backend while it is up is served from the cache after
 * the backend has gone away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineCacheTest {

	@After
	public void tearDown() {
		BackendServer.stop();
		// Undoes the inline executor so it does not carry over into other tests.
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void contentFetchedOnlineIsServedWhenTheBackendIsDown() throws Exception {
		// AsyncTasks run inline, so update and getContent finish their background work before the
		// next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		MIAOfflineCacheService service = new MIAOfflineCacheService(app, "lakeside");
		service.initialize();

		// online: the settings name the channel's pack and a newer timestamp, so it is fetched
		BackendServer.start();
		SettingsModel.OfflineCache channel = new SettingsModel().new OfflineCache(
				"events", "http://api.example/v2/offline_events.zip", "1700000000");
		service.update(new SettingsModel.OfflineCache[] { channel });
		// The backend is stopped before reading, so the content can only come from the cache.
		BackendServer.stop();

		// offline: the content comes from the cache
		byte[] served = concert(service);

		assertNotNull(served);
		// The served bytes must equal the picture in the backend's data directory, byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(BackendServer.defaultDataDir(), "images/event_concert.png").toPath()),
				served);
	}

	@Test
	public void failedRefreshKeepsTheCachedContent() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		MIAOfflineCacheService service = new MIAOfflineCacheService(app, "lakeside");
		service.initialize();

		BackendServer.start();
		service.update(new SettingsModel.OfflineCache[] { new SettingsModel().new OfflineCache(
				"events", "http://api.example/v2/offline_events.zip", "1700000000") });
		BackendServer.stop();

		// a newer pack is named while the backend is down: the download fails
		service.update(new SettingsModel.OfflineCache[] { new SettingsModel().new OfflineCache(
				"events", "http://api.example/v2/offline_events.zip", "1800000000") });

		byte[] served = concert(service);

		assertNotNull(served);
	}

	/** The events channel's cached concert picture, as getContent hands it on. */
	private static byte[] concert(MIAOfflineCacheService service) {
		// A holder the anonymous callback can set. It stays null if onDataRetrieved is never
		// called.
		final AtomicReference<byte[]> served = new AtomicReference<byte[]>();
		service.getContent("events", "event_concert.png", new Cacheable() {
			@Override
			public void onDataRetrieved(byte[] data) {
				served.set(data);
			}

			@Override
			public void onWarmed(Result result) {
			}
		});
		// Delivers the callback posted to the main looper before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return served.get();
	}
}
