package com.zentetix.miacore.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import backend.BackendServer;
import start.AppRunner;

/** The "Sights" section: the points of interest of the section's place, on a map and in a list. */
@RunWith(RobolectricTestRunner.class)
public class SightsTest {

	private AppRunner app;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		app = new AppRunner();
		app.launch();
		app.settle(6000);
		if (!(app.current() instanceof DashBoardActivity)) {
			app.tap("Yes"); // the push question, asked once
		}
		app.waitFor(DashBoardActivity.class, 5000);
		app.settle(1000);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
		ReflectionHelpers.setStaticField(com.bumptech.glide.request.target.ViewTarget.class, "tagId", null);
		ReflectionHelpers.setStaticField(com.bumptech.glide.request.target.ViewTarget.class, "isTagUsedAtLeastOnce", false);
	}

	/**
	 * The sights screen shows its points of interest on a Google map with the list below, and keeps
	 * both hidden until the map is there: on a device without Google Play services (Robolectric
	 * has none) it asks the services' own error dialog instead, once the sights have come in.
	 */
	@Test
	public void sightsWithoutGooglePlayServicesShowTheServicesErrorDialog() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a device with OpenGL ES 2 (the screen asks for it before the map) at the Town Centre
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.8081);
		here.setLongitude(9.0852);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		app.tap("Sights");
		app.settle(3000);
		assertTrue(app.current() instanceof LocationsPOIsListActivity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.get(0).contains("without Google Play services"));
		dialog.dismiss();
		texts = app.texts();
		assertFalse(texts.toString(), texts.contains("Clock Tower") || texts.contains("Town Museum"));
	}
}
