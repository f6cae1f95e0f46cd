package com.zentetix.miacore.core;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

import backend.BackendServer;
import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunNewsExploreTest {

	@Test
	public void explore() throws Exception {
		BackendServer.start();
		try {
			online();
			AppRunner app = new AppRunner();
			app.launch();
			app.settle(6000);
			app.tap("Yes");
			app.settle(4000);
			System.out.println("== " + app.current().getClass().getName() + " " + app.texts());
			String ctrl = System.getProperty("ctrl", "eventsviewpageractivity");
			Map<String, String> c = SettingsManager.getInstance().getControllerByNameFromDB(ctrl);
			Intent i = ClassUtils.getController(c, app.current());
			System.out.println("== intent " + i + " " + i.getExtras());
			app.show(i);
			app.settle(5000);
			int n = 0;
			print(app, n++);
			for (String t : System.getProperty("taps", "").split(",")) {
				if (t.isEmpty()) continue;
				app.tap(t);
				app.settle(4000);
				print(app, n++);
			}
		} finally {
			BackendServer.stop();
		}
	}

	/** A device's network infos carry type names (Robolectric's defaults have none). */
	static void online() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
		org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED);
		org.robolectric.util.ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
		org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, mobile);
		org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	private static void print(AppRunner app, int n) throws Exception {
		System.out.println("== screen " + n + " " + app.current().getClass().getName() + " " + app.texts());
		app.png(new File("target/runnews/screen-" + n + ".png"));
		adapters(app.screen());
	}

	static void adapters(android.view.View v) {
		if (v instanceof android.widget.AdapterView) {
			android.widget.Adapter a = ((android.widget.AdapterView<?>) v).getAdapter();
			System.out.println("== adapter " + v.getClass().getSimpleName() + " " + (a == null ? null : a.getCount() + " " + a.getClass().getSimpleName()) + " vis=" + v.isShown());
		}
		if (v instanceof android.support.v4.view.ViewPager) {
			android.support.v4.view.PagerAdapter a = ((android.support.v4.view.ViewPager) v).getAdapter();
			System.out.println("== pager " + (a == null ? null : a.getCount() + " " + a.getClass().getSimpleName()) + " cur=" + ((android.support.v4.view.ViewPager) v).getCurrentItem() + " vis=" + v.isShown());
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) adapters(((android.view.ViewGroup) v).getChildAt(i));
		}
	}
}
