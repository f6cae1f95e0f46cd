package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.widget.EditText;

import com.bumptech.glide.request.target.ViewTarget;
import com.zentetix.miacore.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import backend.BackendServer;

import java.lang.reflect.Field;
import start.AppRunner;

/**
 * Signing in and commenting through the app's own screens against the backend stand-in: the app
 * starts (the splash loads the settings), the login screen refuses a wrong password and keeps the
 * session of a right one, and the comments screen of a news item posts a comment and shows it in
 * the list it reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCommentsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	/**
	 * Robolectric makes the application again for each test in the same class loader, where a
	 * device runs MIABundle.onCreate once per process; Glide takes its view-tag id only once.
	 */
	@After
	public void forgetGlideTagId() throws Exception {
		for (String name : new String[] {"tagId", "isTagUsedAtLeastOnce"}) {
			Field f = ViewTarget.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("tagId") ? null : Boolean.FALSE);
		}
	}

	private static AppRunner started() throws Exception {
		// As on a device the Wi-Fi network has its type name (Utils.haveNetConnection reads it);
		// Robolectric's default network infos have none.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = new NetworkInfo(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "");
		wifi.setDetailedState(NetworkInfo.DetailedState.CONNECTED, null, null);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		AppRunner app = new AppRunner();
		app.launch();
		app.waitFor(DashBoardActivity.class, 15000);
		assertTrue(IPConstants.app_settings.size() > 0);
		return app;
	}

	private static boolean signIn(AppRunner app, String email, String password) throws Exception {
		Activity login = app.show(new Intent(RuntimeEnvironment.getApplication(), LoginViewActivity.class));
		((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		long end = System.currentTimeMillis() + 8000;
		while (!SessionProvider.haveLoginToken(login) && System.currentTimeMillis() < end)
			app.settle(100);
		return SessionProvider.haveLoginToken(login);
	}

	@Test
	public void refusesWrongPasswordAndAcceptsRightOne() throws Exception {
		AppRunner app = started();
		assertFalse(signIn(app, "giulia@lakeside.example", "wrong-password"));
		assertTrue(signIn(app, "giulia@lakeside.example", "lake2026"));
		assertEquals("giulia@lakeside.example", UserData.getInstance(app.current()).getUserData(UserData.KEY_EMAIL));
	}

	@Test
	public void postsCommentAndReadsItBack() throws Exception {
		AppRunner app = started();
		assertTrue(signIn(app, "luca@lakeside.example", "shore2026"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCommentsActivity.class);
		intent.putExtra(UserCommentsActivity.SECTION_ID, "news");
		intent.putExtra(UserCommentsActivity.CONTENT_ID, "n1");
		intent.putExtra(UserCommentsActivity.THREAD_NAME, "Ferries");
		Activity comments = app.show(intent);
		app.settle(1000);
		assertTrue(app.texts().toString(), app.texts().contains("Finally the ferries are back!"));

		String text = "See you at the pier at " + System.nanoTime();
		((EditText) comments.findViewById(R.id.message)).setText(text);
		comments.findViewById(R.id.send_comment).performClick();
		app.settle(2000);
		assertTrue(app.texts().toString(), app.texts().contains(text));
	}
}
