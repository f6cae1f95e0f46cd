package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zentetix.miacore.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

import start.AppRunner;
import start.AppTestRunner;

/**
 * Signing in and commenting through the app's own screens against the backend stand-in: the app
 * starts (the splash loads the settings), the login screen refuses a wrong password and keeps the
 * session of a right one, the comments screen of a news item posts a comment and a reply and
 * shows them in the list it reloads with their author, the reply after its addressee's name, and
 * reports one as abuse, and the password recovery screen asks for a new one.
 */
@RunWith(AppTestRunner.class)
public class AccountCommentsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	private static AppRunner started() throws Exception {
		// UserData keeps the session in a singleton, which outlives a test here
		SessionProvider.logout(RuntimeEnvironment.getApplication());
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		if (!(app.current() instanceof DashBoardActivity))
			app.tap("Yes"); // the push question, asked once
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
		// a wrong password is refused by a dialog that says why
		assertFalse(signIn(app, "giulia@lakeside.example", "wrong-password"));
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Login failed", "The email or password is wrong.")));
		app.tap("Ok");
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

		String text = "Pier_at_noon";
		((EditText) comments.findViewById(R.id.message)).setText(text);
		comments.findViewById(R.id.send_comment).performClick();
		// the comment row shows the posted text (within its own formatting)
		boolean listed = false;
		for (int i = 0; i < 50 && !listed; i++) {
			app.settle(100);
			listed = app.texts().stream().anyMatch(t -> t.contains(text));
		}
		assertTrue(app.texts().toString(), listed);
		// and it is the list that shows it, not the box it was typed in
		assertFalse(((EditText) comments.findViewById(R.id.message)).getText().toString().contains(text));
		// a plain post names no addressee before its text; a reply names the one replied to
		assertTrue(app.texts().toString(), app.texts().contains(text));
		// its row names its author (the stand-in's users have a picture)
		assertTrue(app.texts().toString(), app.texts().contains("Luca Neri"));
		app.tap("Finally the ferries are back!");
		app.tap(comments.getString(R.string.user_action_reply));
		((EditText) comments.findViewById(R.id.message)).setText("Me_too");
		comments.findViewById(R.id.send_comment).performClick();
		for (int i = 0; i < 50 && !app.texts().contains("Giulia Verdi, Me_too"); i++)
			app.settle(100);
		assertTrue(app.texts().toString(), app.texts().contains("Giulia Verdi, Me_too"));

		// a comment's actions report it as abuse: the report, with its reason, reaches the stand-in
		app.tap("Finally the ferries are back!");
		app.tap("Report abuse");
		((EditText) app.screen().findViewById(R.id.textArea)).setText("Spam");
		app.tap("Report abuse");
		app.settle(1500);
		assertTrue(app.texts().toString(), app.texts().contains("Thank you, your report was sent."));
		assertTrue(BackendServer.get().forms.stream().anyMatch(
				f -> "report_abuse".equals(f.get("form")) && "Spam".equals(f.get("text"))));
	}

	/**
	 * The dashboard's "Forgot password?" (the recover_pwd screen) sends the typed address to the
	 * stand-in's resetpassword call and says that the link is on its way.
	 */
	@Test
	public void passwordRecoverySendsTheAddress() throws Exception {
		AppRunner app = started();
		app.tap("Forgot password?");
		assertEquals(PasswordRecoverActivity.class, app.current().getClass());
		assertTrue(app.texts().toString(), app.texts().contains("Type the email of your account: a link to set a new password will be sent to it."));
		((EditText) ((android.view.ViewGroup) app.current().findViewById(R.id.container)).getChildAt(1)).setText("luca@lakeside.example");
		app.tap("Send");
		app.settle(1500);
		assertTrue(app.texts().toString(), app.texts().contains("A link to set a new password is on its way to your mailbox."));
		List<Map<String, Object>> forms = BackendServer.get().forms;
		assertTrue(forms.toString(), forms.stream().anyMatch(
				f -> "resetpassword".equals(f.get("form")) && "luca@lakeside.example".equals(f.get("email"))));
	}
}
