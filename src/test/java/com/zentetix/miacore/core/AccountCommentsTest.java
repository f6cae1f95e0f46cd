package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zentetix.miacore.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

import start.AppRunner;
import start.AppTestRunner;

/**
 * Signing in and commenting through the app's own screens against the backend stand-in: the app
 * starts (the splash loads the settings), the login screen refuses a wrong password and keeps the
 * session of a right one, which the Account screen shows (the user's picture small beside the
 * Facebook row, also after logging out), the comments screen of a news item (its send button
 * readable) posts a comment and a reply and shows them in the list it reloads with their author,
 * the reply after its addressee's name, and reports one as abuse, and the password recovery
 * screen asks for a new one.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
	public void accountShowsThePictureSmallBesideTheFacebookRow() throws Exception {
		AppRunner app = started();
		assertTrue(signIn(app, "giulia@lakeside.example", "lake2026"));
		app.waitFor(DashBoardActivity.class, 4000);
		app.tap("Account");
		assertTrue(app.current().toString(), app.current() instanceof AccountActivity);
		assertTrue(app.texts().toString(), app.texts().contains("Giulia Verdi"));
		assertFacebookRowShown(app);
		app.tap("Log out");
		assertFalse(app.texts().toString(), app.texts().contains("Giulia Verdi"));
		assertFacebookRowShown(app);
	}

	/**
	 * The Account screen's "Log in with Facebook" button is whole on screen, and the user's picture
	 * beside it is no bigger than an author's picture in a comment row (48dp).
	 */
	private static void assertFacebookRowShown(AppRunner app) throws Exception {
		ImageView pic = (ImageView) app.current().findViewById(R.id.userPic);
		for (int i = 0; i < 50 && pic.getDrawable() == null; i++)
			app.settle(100);
		assertTrue(pic.getDrawable() != null);
		View button = app.current().findViewById(R.id.fb_access_btn);
		Rect shown = new Rect();
		assertTrue(button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth() && shown.height() == button.getHeight());
		float density = pic.getResources().getDisplayMetrics().density;
		assertTrue(pic.getWidth() + "x" + pic.getHeight(), Math.max(pic.getWidth(), pic.getHeight()) <= Math.round(48 * density));
	}

	/** WCAG's contrast ratio of two opaque colours, 1 to 21. */
	private static double contrast(int a, int b) {
		double la = luminance(a), lb = luminance(b);
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	private static double luminance(int c) {
		double[] rgb = {Color.red(c), Color.green(c), Color.blue(c)};
		for (int i = 0; i < 3; i++) {
			double v = rgb[i] / 255;
			rgb[i] = v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
		}
		return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
	}

	/** Opens the comments of the news "n1" (the thread "Ferries"). */
	private static Activity ferries(AppRunner app) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCommentsActivity.class);
		intent.putExtra(UserCommentsActivity.SECTION_ID, "news");
		intent.putExtra(UserCommentsActivity.CONTENT_ID, "n1");
		intent.putExtra(UserCommentsActivity.THREAD_NAME, "Ferries");
		Activity comments = app.show(intent);
		app.settle(1000);
		return comments;
	}

	@Test
	public void postsCommentAndReadsItBack() throws Exception {
		AppRunner app = started();
		assertTrue(signIn(app, "luca@lakeside.example", "shore2026"));

		Activity comments = ferries(app);
		assertTrue(app.texts().toString(), app.texts().contains("Finally the ferries are back!"));

		// the send icon stands out from its round background (WCAG's 3:1 for graphics)
		View circle = comments.findViewById(R.id.send_comment_bg);
		Bitmap drawn = Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888);
		circle.draw(new Canvas(drawn));
		Bitmap under = drawn.copy(Bitmap.Config.ARGB_8888, false);
		comments.findViewById(R.id.send_comment).draw(new Canvas(drawn));
		double best = 1;
		for (int x = 0; x < drawn.getWidth(); x++)
			for (int y = 0; y < drawn.getHeight(); y++)
				if (Color.alpha(under.getPixel(x, y)) == 255)
					best = Math.max(best, contrast(drawn.getPixel(x, y), under.getPixel(x, y)));
		assertTrue("send icon contrast " + best, best >= 3);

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

	/** A comment written after a reply is a plain post, not a second reply to the same comment. */
	@Test
	public void aCommentAfterAReplyIsAPlainPost() throws Exception {
		AppRunner app = started();
		assertTrue(signIn(app, "luca@lakeside.example", "shore2026"));
		Activity comments = ferries(app);
		app.tap("Finally the ferries are back!");
		app.tap(comments.getString(R.string.user_action_reply));
		((EditText) comments.findViewById(R.id.message)).setText("Agreed_first");
		comments.findViewById(R.id.send_comment).performClick();
		for (int i = 0; i < 50 && !app.texts().contains("Giulia Verdi, Agreed_first"); i++)
			app.settle(100);
		((EditText) comments.findViewById(R.id.message)).setText("Plain_after");
		comments.findViewById(R.id.send_comment).performClick();
		for (int i = 0; i < 50 && !app.texts().stream().anyMatch(t -> t.contains("Plain_after")); i++)
			app.settle(100);
		assertTrue(app.texts().toString(), app.texts().contains("Plain_after"));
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

	/** An address that the stand-in knows no account of is answered with the error, not the success. */
	@Test
	public void passwordRecoveryOfAnUnknownAddressSaysItFailed() throws Exception {
		AppRunner app = started();
		app.tap("Forgot password?");
		((EditText) ((android.view.ViewGroup) app.current().findViewById(R.id.container)).getChildAt(1)).setText("nobody@lakeside.example");
		app.tap("Send");
		app.settle(1500);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("The password could not be reset. Please try again."));
		assertFalse(texts.toString(), texts.contains("A link to set a new password is on its way to your mailbox."));
	}
}
