package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class In4YouLoginActivity extends ZenteTixActivity {

	private View mView;
	private ClearableEditText user, pwd;
	private CustomButton loginBtn, skipLoginBtn,pwdRecoverBtn;
	private LoginAuthTask authTask;
	private boolean isFromBookingDetailView;
	private static In4YouLoginActivity in4uActivity;
	private boolean needOnlyToken;
	private TextView eMessage;
    private static final int PASSWORD_RECOVER_CODE = 99;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in4you_login_layout);
		in4uActivity = this;

		isFromBookingDetailView = getIntent().getBooleanExtra("fromBookingDetail", false);
		needOnlyToken = getIntent().getBooleanExtra("needOnlyToken", false);
		ActivitiesHolder.iPops.add(in4uActivity);

		mView = findViewById(R.id.in4u_view_login);

		setupUI(mView, activity);

		hideProgressDialog();

		onCreateContentView();
	}


	private static void setupUI(View view, final Activity activity) {

		// Touching anything other than an input or button hides the keyboard and consumes the
		// touch. Inputs and buttons return false so their normal handling still runs. Only the
		// view passed in gets a listener, not its children.
		if (!(view instanceof EditText || view instanceof Button)) {
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Utils.hideSoftKeyboard(activity);
					return true;
				}

			});
		} else {
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}

			});
		}

	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	@SuppressWarnings("deprecation")
	public void onCreateContentView() {

		try {
			
			int popFill = ColorParser.parseColor("ffffff");
			GradientDrawable gdPops = CustomGradientDrawable.getShapedDrawable(12.0f, popFill, Color.GRAY, 0, null);

			LinearLayout popup = (LinearLayout) findViewById(R.id.pops);
			popup.setBackgroundDrawable(gdPops);

			int btnGroupFill = ColorParser.parseColor("ffffff");
			GradientDrawable gdBtmMessage = CustomGradientDrawable.getShapedDrawable(12.0f, btnGroupFill, Color.GRAY, 0, "round_bottom");

			LinearLayout btmBtnGroup = (LinearLayout) findViewById(R.id.btnGroup);
			btmBtnGroup.setBackgroundDrawable(gdBtmMessage);

			TextView btmMessage= (TextView) findViewById(R.id.btmMessage);
			if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_font_android")){
				Typeface tvTitleTypeface = FontManager.getInstance(this).getFont(IPConstants.getKeySafely("inforyou_login_bottom_message_font_android"));
				btmMessage.setTypeface(tvTitleTypeface);
			}
			if(IPConstants.app_settings.containsKey("inforyou_login_bottom_message_text_size")){
				// The size must parse as a float. Otherwise the NumberFormatException is caught at
				// the end of this method and every later step is skipped, including the button
				// listeners.
				btmMessage.setTextSize(Float.valueOf(IPConstants.app_settings.get("inforyou_login_bottom_message_text_size")));
			}
			btmMessage.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("inforyou_login_bottom_message_text_color")));

			// Only this app shows the password recovery link in the bottom message
			if(getResources().getString(R.string.user_id).equalsIgnoreCase("YOUR_APP_ID")){
				btmMessage.setText(R.string.recover_password);
				btmMessage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The recovery screen is opened for a result so that onActivityResult can
						// close this screen after a successful recovery.
						Intent intent = NavigationFactory.getInstance().getIntentByInstance(In4YouLoginActivity.this, "recover_pwd");
                        Utils.copyBundleValue("isChild", true, intent);
						if (intent != null){
							NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(In4YouLoginActivity.this, intent, PASSWORD_RECOVER_CODE);
						}
					}
				});
			}

			loginBtn = (CustomButton) mView.findViewById(R.id.btnLogin);
			loginBtn.setBackgroundStateColors("inforyou_login", true, false);
			if (IPConstants.app_settings.containsKey("inforyou_login_btn_text_color") && IPConstants.getKeySafely("inforyou_login_btn_text_color") != null){
				int text_color = ColorParser.parseColor(IPConstants.app_settings.get("inforyou_login_btn_text_color"));
				loginBtn.setTextColor(text_color);
			}
			loginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Logger.onChannel(Channel.DEBUG, "# LOGIN BUTTON CLICKED");
					// Starting a login clears any earlier skip state, so a later screen does not
					// see this visit as skipped.
					mAppPreference.removeString("skip_login");
					mAppPreference.removeString("skipped_from_detail");
					Logger.onChannel(Channel.DEBUG, "# user : " + user.getText().toString());
					Logger.onChannel(Channel.DEBUG, "# pwd : ***");

					if ((user != null) && (pwd != null)) {

						// The account name is lower-cased and trimmed, but the password is sent
						// exactly as typed.
						String username = user.getText().toString().toLowerCase().trim();
						String password = pwd.getText().toString();
						executeLogin(username, password);

					}
					else {
						Logger.onChannel(Channel.DEBUG, "# CUSTOMBUTTONS ARE NULL");
					}

				}
			});

			eMessage = (TextView) mView.findViewById(R.id.error_message);

			int stroke = ColorParser.parseColor("F3F5C6");
			GradientDrawable gdError = CustomGradientDrawable.getShapedDrawable(4.0f, stroke, Color.GRAY, 1, null);

			eMessage.setBackgroundDrawable(gdError);

			user = (ClearableEditText) mView.findViewById(R.id.etAccount);
			pwd = (ClearableEditText) mView.findViewById(R.id.etPwd);

			// The name saved in onStop is restored here, and focus moves to the password field
			// when a name exists.
			String user_name = mAppPreference.getString("user_name");
			if(Utils.isNotEmpty(user_name)){
				user.setText(user_name);
				pwd.requestFocus();
			}else{
				user.setSelectionToEnd();
				user.requestFocus();
			}

			skipLoginBtn = (CustomButton) mView.findViewById(R.id.btnSkipLogin);
				skipLoginBtn.setVisibility(View.VISIBLE);
				skipLoginBtn.setBackgroundStateColors("inforyou_login_skip", true, false);

			if (IPConstants.app_settings.containsKey("skip_btn_text_color") && IPConstants.getKeySafely("skip_btn_text_color") != null){
				int text_color = ColorParser.parseColor(IPConstants.getKeySafely("skip_btn_text_color"));
				skipLoginBtn.setTextColor(text_color);
			}
			skipLoginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					try {

						if (view != null) {

							String onClickLogin = mAppPreference.getString("on_click_popup");
							// With a pending popup action or a token-only request, skipping just
							// returns to the caller. The detail flag lets the caller see that the
							// skip came from the booking detail view.
							if (Utils.isNotEmpty(onClickLogin) || needOnlyToken){
								if (isFromBookingDetailView){
									mAppPreference.putString("skipped_from_detail", "yes");
								}

								onBackPressed();
							}
							else {
								finishBookingViewPagers();
								startNextActivity();
							}

							// Whichever branch ran, the skip is recorded and the popups are
							// closed.
							mAppPreference.putString("skip_login", "yes");
							finishPopups();
						}

					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});

		}
		catch (NumberFormatException e1) {

			e1.printStackTrace();
		}
	}

	private void executeLogin(String username, String password) {

		Logger.onChannel(Channel.DEBUG, "# LAUNCHING LOGIN TASK");
		String language = null;
		HashMap<String, String> mData = new HashMap<>();
		mData.put("usr", username);
		mData.put("pwd", password);
		mData.put("appid", getResources().getString(R.string.user_id));
        mData.put("location_id", mAppPreference.getString("default_location"));
		mData.put("dtoken", GCMRegistrar.getRegistrationId(getActivity()));
		language = LocaleUtils.getInstance().getLocale(this).getLanguage();
		// ccode carries the same language code as lang.
		String ccode = LocaleUtils.getInstance().getLocale(this).getLanguage();
		mData.put("lang", language);
		mData.put("ccode", ccode);

		// Every parameter is logged except the password value, which is masked.
		for (Map.Entry<String, String> entry : mData.entrySet()){
			Logger.onChannel(Channel.DEBUG, "# LOGIN PARAM {" + entry.getKey() + ", " + ("pwd".equals(entry.getKey()) ? "***" : entry.getValue()) + "}");
		}

		try {

			// The request is built first but sent only when both fields are filled and a network
			// is available. Otherwise a field error or the Wi-Fi alert is shown and nothing is
			// sent.
			if (user.checkEmpty()) {
				user.setError(R.string.lg_input_email_empty);
			}
			else if (pwd.checkEmpty()) {
				pwd.setError(R.string.lg_input_pwd_empty);
			}
			else if (haveNetConnection()) {
				// Only one login request runs at a time. A cancelled AsyncTask never reaches
				// onPostExecute, so a late reply from the older request cannot log in or show
				// errors.
				if (authTask != null) {
					authTask.cancel(true);
				}
				authTask = new LoginAuthTask(mData);
				// The thread pool executor lets this task run without waiting behind other
				// AsyncTasks on the serial executor.
				authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.login-service.example/auth/doin4ulogin.php?");

			}
			else {
				showAlertBoxForWIFI();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onErrorAlert(int code, String message){
		try {
			// An empty message skips the dialog, but handleResult still shows the inline error
			// afterwards.
			if (!TextUtils.isEmpty(message)) {
				AlertDialog.Builder deniedDialog = new AlertDialog.Builder(this);
				deniedDialog.setTitle(getString(R.string.error_code) + " " + code);
				deniedDialog.setMessage(message);
				deniedDialog.setIcon(R.drawable.icon_alert);
				deniedDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				deniedDialog.show();
			}
		}
		catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	private class LoginAuthTask extends AsyncTask<String, String, String> {

		private HashMap<String, String> mData = null;

		public LoginAuthTask(HashMap<String, String> data) {
			mData = data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK ON PRE EXECUTE");
			showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login), getResources().getString(R.string.login_progress_text));
		}

		@Override
		protected String doInBackground(String... params) {

			Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK DO IN BACKGROUND");
			String responseBody = "", url = params[0];

			HttpParams httpParameters = new BasicHttpParams();
			// Both connect and read time out after 20 seconds (20000 ms).
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(url);

			try {

				if (mData != null) {

					List<NameValuePair> nameValuePairs = new ArrayList<>();
					for (Map.Entry<String, String> entry : mData.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}

					// Without an explicit charset, UrlEncodedFormEntity encodes the form as
					// ISO-8859-1.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					try {
						HttpResponse response = httpclient.execute(httppost);
						responseBody = EntityUtils.toString(response.getEntity());
						Logger.onChannel(Channel.DEBUG, "# RESPONSE: " + responseBody);
					}
					catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}

			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Any network or encoding failure leaves this as "", which onPostExecute treats as a
			// failed login.
			return responseBody;
		}

		@Override
		protected void onPostExecute(String result) {

			Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK ON POST EXECUTE : " + result);
			boolean authError = false;

			if (Utils.isNotEmpty(result)) {

				try {

					JSONObject jObject = new JSONObject(result);
					String key, value, token = null, customerid = null;
					int code;
					String message = null;
					Iterator<?> keys = jObject.keys();

					while (keys.hasNext()) {

						key = keys.next().toString();
						// Every value is read as a string, so a numeric code or id arrives as its
						// text form.
						value = String.valueOf(jObject.optString(key));

						if (key.equalsIgnoreCase("code")) {

							float float_code = 0;

							try {
								float_code = Float.parseFloat(value);
							}
							catch (Throwable t) {
								t.printStackTrace();
							}

							// Server codes may come as "200" or "200.0", so they are parsed as a
							// float and truncated. An unparsable code stays 0, which counts as an
							// error and raises an alert titled with code 0.
							code = (int) float_code;

							if (code != 200) {

								message = jObject.optString("message");
								Logger.onChannel(Channel.DEBUG, "# AN ERROR HAS OCCURRED : code : " + code + ", message : " + message);
								onErrorAlert(code, message);

								authError = true;
							}
						}
						else if (key.equalsIgnoreCase("token")) {
							token = value;
						}
						else if (key.equalsIgnoreCase("uniqid")) {
							customerid = value;
						}
					}

					// The customer id is stored before success is known, so it is saved even when
					// this login then fails.
					if ((customerid != null) && (customerid.length() > 1)) {
						mAppPreference.putString("customerid", customerid);
					}

					// A reply with code 200 still fails unless it carries a token at least two
					// characters long.
					if ((token == null) || (token.length() <= 1)) {
						authError = true;
					}

					if (!authError) {

						Logger.onChannel(Channel.DEBUG, "# LOGIN RESPONSE: " + jObject.toString());
						hideProgressDialog();
						saveInforUCredentials(mData);
						startTargetActivity(token);
					}
					else {
						handleResult("noGo", "");
					}

				}
				catch (JSONException e) {
					e.printStackTrace();
					handleResult("noGo", "");
				}

			}
			else {
				handleResult("noGo", "");
			}

		}
	}

	private void saveInforUCredentials(HashMap<String, String> mData) {

		// Credentials are saved only when both the user and password entries are present.
		if (mData != null && mData.size() > 0 && mData.containsKey("usr") && mData.containsKey("pwd")) {
			mAppPreference.putString("inforu_username", mData.get("usr"));
			mAppPreference.putString("inforu_passwrod", mData.get("pwd"));
		}
	}

	private void startTargetActivity(String token) {

		try {

			if (eMessage != null) {
				eMessage.setVisibility(View.GONE);
			}

			// The token is stored under "auth_success" for other screens to read.
			mAppPreference.putString("auth_success", token);

			finishBookingViewPagers();
			startNextActivity();
			finishPopups();

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startNextActivity() {

		// Nothing is started for token-only requests or when the caller was not the booking view.
		// In those cases the login only stores its result.
		if (!needOnlyToken) {
			boolean fromBookingView = false;
			if ((getIntent() != null) && (getIntent().getBooleanExtra("fromBookingView", false) == true)) {
				fromBookingView = true;
			}

			if (fromBookingView) {
				startBookingViewPagerActivity();
			}
		}
	}

	private void startBookingViewPagerActivity() {

		Intent intent = new Intent(getActivity(), BookingViewPagerActivity.class);
		// All of the caller's extras are passed on to the booking pager.
		intent.putExtras(getIntent());
        Utils.copyBundleValue("isChild", true, intent);
		NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
	}

	public void handleResult(String result, String alertType) {

		hideProgressDialog();

		// Only "noGo" has an effect. "tvtoast" shows a snackbar, and any other type reveals the
		// inline error message.
		if (result.equalsIgnoreCase("noGo")) {

			if (alertType.equalsIgnoreCase("tvtoast")) {
				UXUtils.showSimpleSnackBar(this, mContext.getResources().getString(R.string.login_failure_toast));
			}
			else if (eMessage != null) {
				eMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public Activity getActivity() {

		// The inherited activity is preferred when it is set, and this screen is used only as the
		// fallback.
		return (activity != null) ? activity : this;
	}

	/**
	 * This returns the most recently created instance, which onCreate sets.
	 */
	public static In4YouLoginActivity getIn4YouLoginActivity2() {
		return in4uActivity;
	}

	@Override
	protected void onDestroy() {

		// Cancelling the task keeps its result from reaching this activity after it is destroyed.
		if (authTask != null) {
			authTask.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	protected void onStop() {

		FlurryAgent.onEndSession(this);

		if (mAppPreference != null){
			
			if (user != null){
				// The typed account name is kept so that the next onCreate can prefill it.
				mAppPreference.putString("user_name", user.getText().toString());
			}

			// The stored value is simply the key name, used as a flag.
			mAppPreference.putString("in4u_login_status", "in4u_login_status");
		}

		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful recovery leaves the login screen as if back had been pressed.
        if(requestCode == PASSWORD_RECOVER_CODE && resultCode == Activity.RESULT_OK){
            onBackPressed();
        }
    }
}
