/*
 * Registration runs in three steps. The button's handler checks the e-mail, the password length
 * and the network, then builds the form map. RegisterTask posts it form-encoded on the thread
 * pool. onPostExecute reads the JSON and either shows the refusal, or stores every field as user
 * data, logs the session in and finishes with RESULT_OK. Only one task is live at a time, and
 * onDestroy cancels it.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The registration screen that the login screen opens (for its result) when the app does not
 * register through a form: name, surname, e-mail and password go to the backend's register call;
 * the new user comes back signed in, is kept like a login, and the screen ends with RESULT_OK.
 */
public class RegistrationViewActivity extends ZenteTixActivity {

	private static final String REGISTER_URL = "https://api.appbuilder.example/auth/register.php?";

	private EditText editName;
	private EditText editSurname;
	private EditText editEmail;
	private EditText editPassword;
	private RegisterTask registerTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_layout, R.id.container);
		onCreateContentView();
		// No request is under way at start, so any progress dialog left showing is hidden.
		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {
		editName = (EditText) findViewById(R.id.edit_text_name);
		editSurname = (EditText) findViewById(R.id.edit_text_surname);
		editEmail = (EditText) findViewById(R.id.edit_text_email);
		editPassword = (EditText) findViewById(R.id.edit_text_password);
		Button buttonRegister = (Button) findViewById(R.id.button_register);
		buttonRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The e-mail is lower-cased and trimmed before it is checked and sent, so the same
				// address typed with capitals or spaces registers the same; the password is sent
				// as typed.
				String email = editEmail.getText().toString().toLowerCase().trim();
				String password = editPassword.getText().toString();
				if (!EmailUtils.isValidAddress(email)) {
					showAlert(getString(R.string.email_field_error));
				} else if (password.length() <= 1) {
					showAlert(getString(R.string.password_hint));
				} else if (!haveNetConnection()) {
					showAlertBoxForWIFI();
				} else {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put(UserData.KEY_USER_FIRST_NAME, editName.getText().toString().trim());
					data.put(UserData.KEY_USER_SURNAME, editSurname.getText().toString().trim());
					data.put(UserData.KEY_EMAIL, email);
					// The password goes out only as its MD5 hex under pwd.
					data.put("pwd", Md5Encoder.encode(password));
					data.put("appid", getResources().getString(R.string.user_id));
					data.put("device_token", Utils.getDeviceToken(mContext));
					data.put("ccode", LocaleUtils.getInstance().getLocale(RegistrationViewActivity.this).getLanguage());
					// Pressing register again cancels any earlier request still running; a
					// cancelled task's onPostExecute does not run, so only the newest answer is
					// handled.
					if (registerTask != null)
						registerTask.cancel(true);
					registerTask = new RegisterTask(data);
					registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REGISTER_URL);
				}
			}
		});
	}

	private void showAlert(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}

	@Override
	public void onDestroy() {
		if (registerTask != null)
			registerTask.cancel(true);
		super.onDestroy();
	}

	private class RegisterTask extends AsyncTask<String, String, String> {

		private final HashMap<String, String> mData;

		RegisterTask(HashMap<String, String> data) {
			mData = data;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialogWithArgs(getString(R.string.app_name), getString(R.string.std_loading_text));
		}

		@Override
		protected String doInBackground(String... uri) {
			try {
				HttpPost post = new HttpPost(uri[0]);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : mData.entrySet())
					params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				// Each map entry becomes one form field, UTF-8 encoded; since the map is a
				// HashMap, the fields go in no set order.
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
				// Any network failure yields an empty string, which the JSONObject constructor
				// rejects in onPostExecute, ending in the plain registration failed alert.
				return "";
			}
		}

		@Override
		protected void onPostExecute(String response) {
			hideProgressDialog();
			try {
				JSONObject jObject = new JSONObject(response);
				// an answer with a code or message is a refusal; else it is the new, signed-in user
				if (jObject.has("code") || jObject.has("message")) {
					showAlert(getString(R.string.registration_failed) + ": " + jObject.optString("message"));
					return;
				}
				HashMap<String, String> sessionMap = new HashMap<String, String>();
				Iterator<String> keys = jObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Every top-level field is kept as a string, so numbers or nested objects are
					// stored in their text form.
					sessionMap.put(key, jObject.optString(key));
				}
				// The username is copied from the answer's e-mail field; with no such field it
				// becomes null.
				sessionMap.put(UserData.KEY_USERNAME, sessionMap.get(UserData.KEY_EMAIL));
				UserData.getInstance(mContext).saveUserData(sessionMap);
				MIAUserSessionManager.getInstance(mContext).login();
				// RESULT_OK tells the login screen, which started this one for a result, that the
				// user is now signed in.
				setResult(Activity.RESULT_OK);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				showAlert(getString(R.string.registration_failed));
			}
		}
	}
}
