/*
 * Implements a login screen that collects a username, password, birth date and location, then
 * posts them as a form to an authentication endpoint on a background thread. When the screen is
 * built, RetrieveLocationsTask fetches a location list. It fills the shared `locations` map
 * (uniqueid to name) and the `locationNames` list behind the spinner, and `getSelectedItem` later
 * reads them to turn the chosen name back into an id. On a click, `onClick` calls `executeLogin`,
 * which validates the fields and starts LoginAuthTask. Its `onPostExecute` either stores the
 * returned token and moves on through `startTargetActivity`, or shows the server's error. A skip
 * button offers the same exit path without a token, marking the skip in preferences.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener of the login button only; the skip button and birth date field
 * have their own anonymous listeners.
 */
public class EdilabLoginActivity extends ZenteTixActivity implements View.OnClickListener {

	private ClearableEditText user, pwd;
	private CustomButton loginBtn, skipLoginBtn;
	private TextView eMessage;
	private LoginAuthTask authTask;
	private View mView;
	private boolean isFromBookingDetailView, needOnlyToken;
	/**
	 * Static handle to the most recently created instance, returned by getIn4YouLoginActivity and
	 * used as the host for the location snackbar.
	 */
	private static EdilabLoginActivity in4uActivity;
	private EditText birth_date;
	private Spinner spinner;
    /**
     * Names in the order the location response listed them; this list backs the spinner adapter
     * directly.
     */
    private ArrayList<String> locationNames = new ArrayList<String>();
    /**
     * Maps each location uniqueid to its display name, so getSelectedItem must search values to
     * recover the id for the selected name.
     */
    private HashMap<String, String> locations = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edilab_login_layout);
		in4uActivity = this;
		// fromBookingDetail only matters on the skip path, where it sets the skipped_from_detail
		// preference.
		isFromBookingDetailView = getIntent().getBooleanExtra("fromBookingDetail", false);
		// When needOnlyToken is true, neither skipping nor a successful login opens the booking
		// pager.
		needOnlyToken = getIntent().getBooleanExtra("needOnlyToken", false);
		ActivitiesHolder.iPops.add(in4uActivity);
		mView = findViewById(R.id.in4u_view_login);
		// Applied to the root view alone; setupUI does not walk child views, so only touches
		// reaching the root hide the keyboard.
		setupUI(mView, activity);
		hideProgressDialog();
		onCreateContentView();
	}

	/**
	 * Non-input views get a listener that hides the keyboard and consumes the touch by returning
	 * true; EditText and Button views get one returning false so their normal touch handling still
	 * runs.
	 */
	private static void setupUI(View view, final Activity activity) {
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

	/**
	 * The whole setup sits in one try that catches only NumberFormatException, so a malformed text
	 * size setting stops every step after it, including binding the input fields and listeners.
	 */
	@Override
	public void onCreateContentView() {
		try {
			int popFill = ColorParser.parseColor("ffffff");
			GradientDrawable gdPops = CustomGradientDrawable.getShapedDrawable(12, popFill, Color.GRAY, 0, null);
			LinearLayout popup = (LinearLayout) findViewById(R.id.pops);
			popup.setBackgroundDrawable(gdPops);

			int btnGroupFill = ColorParser.parseColor("ffffff");
			GradientDrawable gdBtmMessage = CustomGradientDrawable.getShapedDrawable(12, btnGroupFill, Color.GRAY, 0,
					"round_bottom");

			LinearLayout btmBtnGroup = (LinearLayout) findViewById(R.id.btnGroup);
			btmBtnGroup.setBackgroundDrawable(gdBtmMessage);

			TextView btmMessage = (TextView) findViewById(R.id.btmMessage);
			// The font is read from the assets fonts folder using the file name stored in app
			// settings.
			if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_font_android")) {
				Typeface tvTitleTypeface = Typeface.createFromAsset(mAsset, "fonts/"
						+ IPConstants.getKeySafely("inforyou_login_bottom_message_font_android"));
				btmMessage.setTypeface(tvTitleTypeface);
			}
			if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_text_size")) {
				// Float.valueOf throws NumberFormatException on a non-numeric setting, which the
				// outer catch handles.
				btmMessage.setTextSize(Float.valueOf(IPConstants.app_settings
						.get("inforyou_login_bottom_message_text_size")));
			}

			btmMessage.setTextColor(ColorParser.parseColor(IPConstants.app_settings
					.get("inforyou_login_bottom_message_text_color")));

			loginBtn = (CustomButton) mView.findViewById(R.id.btnLogin);

			loginBtn.setBackgroundStateColors("inforyou_login", true, false);
			if (IPConstants.app_settings.containsKey("inforyou_login_btn_text_color")) {
				if (IPConstants.getKeySafely("inforyou_login_btn_text_color") != null) {
					int text_color = ColorParser.parseColor(IPConstants.app_settings
							.get("inforyou_login_btn_text_color"));
					loginBtn.setTextColor(text_color);
				}
			}
			loginBtn.setOnClickListener(this);

			eMessage = (TextView) mView.findViewById(R.id.error_message);
			int errorFill = ColorParser.parseColor("F3F5C6");
			GradientDrawable gdError = CustomGradientDrawable.getShapedDrawable(4, errorFill, Color.GRAY, 1, null);
			eMessage.setBackgroundDrawable(gdError);

			user = (ClearableEditText) mView.findViewById(R.id.etAccount);
			pwd = (ClearableEditText) mView.findViewById(R.id.etPwd);
			birth_date = (EditText) mView.findViewById(R.id.etBirthDate);
			spinner = (Spinner) mView.findViewById(R.id.spinner);

            RetrieveLocationsTask getLocations = new RetrieveLocationsTask();
            // The location request starts as soon as the spinner is bound; until it returns, the
            // spinner has no adapter and getSelectedItem yields an empty id.
            getLocations.execute("http://api.login-service.example/v2/getlocations.php?lng=&lat="+"&userid="+SettingsManager.getInstance().get("userid")+"&ccode=en_US&env=dev");

			birth_date.setHintTextColor(getResources().getColor(R.color.gray_2));
			// Touch, focus and click all open the same date picker; this touch listener returns
			// false, so the focus and click handlers may also fire. Legacy showDialog keeps one
			// managed dialog per id, so the same picker is reopened.
			birth_date.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.i("birth_date", "onTouch!!!");
					hideKeyboard();
					showDialog(DATE_DIALOG_ID);
					return false;
				}
			});

			birth_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						hideKeyboard();
						showDialog(DATE_DIALOG_ID);
					}
				}
			});

			birth_date.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                    Log.i("birth_date", "onClick!!!");
							hideKeyboard();
							showDialog(DATE_DIALOG_ID);
			}
			});

            // Both callbacks are empty; the selection is read only when login is pressed, through
            // getSelectedItem.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }

            });

			// The name saved in onStop is restored here, and focus moves to the password field so
			// the user only types the password.
			String user_name = mAppPreference.getString("user_name");
			if (Utils.isNotEmpty(user_name)) {
				user.setText(user_name);
				pwd.requestFocus();
			} else {
				user.setSelectionToEnd();
				user.requestFocus();
			}

			skipLoginBtn = (CustomButton) mView.findViewById(R.id.btnSkipLogin);
			skipLoginBtn.setVisibility(View.VISIBLE);
			skipLoginBtn.setBackgroundStateColors("inforyou_login_skip", true, false);
			if (IPConstants.app_settings.containsKey("skip_btn_text_color")) {
				if (IPConstants.getKeySafely("skip_btn_text_color") != null) {
					int text_color = ColorParser
							.parseColor(IPConstants.getKeySafely("skip_btn_text_color"));
					skipLoginBtn.setTextColor(text_color);
				}
			}

			// Without an on_click_popup preference and without needOnlyToken, skipping closes
			// booking pagers and may open the pager; otherwise it just goes back. In both cases
			// skip_login is set to yes, which the login button clears again.
			skipLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (view != null) {
							String onClickLogin = mAppPreference.getString("on_click_popup");
							if ((!Utils.isNotEmpty(onClickLogin)) && (!needOnlyToken)) {
								finishBookingViewPagers();
								startNextActivity();
							} else {
								if (isFromBookingDetailView)
									mAppPreference.putString("skipped_from_detail", "yes");
								onBackPressed();
							}
							mAppPreference.putString("skip_login", "yes");
							finishPopups();
						}
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * toggleSoftInput flips the current soft input state rather than forcing it hidden.
	 */
	private void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

    /**
     * Request code linking showDialog calls to the date picker built in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 999;
    @SuppressWarnings("deprecation")
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            // set selected date into textview
            birth_date.setText(new StringBuilder().append(day)
                    .append("-").append(month + 1).append("-")
                    .append(year).append(" "));
        }
    };

    /**
     * These start at zero and become the picker's initial date; after a selection they keep the
     * last chosen date, so the picker reopens there.
     */
    private int year;
    private int month;
    private int day;

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, datePickerListener, year, month, day);
                break;
        }

        return dialog;
    }

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {

		Log("LOGIN BUTTON CLICKED");
		if (view != null) {
			// Clearing both skip flags marks this as a real login attempt rather than a skip.
			mAppPreference.putString("skip_login", "");
			mAppPreference.putString("skipped_from_detail", "");
			if ((user != null) && (pwd != null)) {
				// The username is lowercased and trimmed, but the password is sent exactly as
				// typed.
				String username = user.getText().toString().toLowerCase().trim();
				String password = pwd.getText().toString();
                String uniqueId = getSelectedItem();
                String bdate = birth_date.getText().toString().replace("-", "/");
				executeLogin(username, password, bdate, uniqueId);
			}
		}
	}

    /**
     * Reverse lookup from the selected display name to its uniqueid. It returns an empty string
     * when nothing is selected or the list never loaded, which executeLogin treats as a missing
     * location. With duplicate names, the HashMap iteration order decides which id wins.
     */
    private String getSelectedItem(){
        for (Map.Entry<String, String> entry : locations.entrySet()) {
            if (entry.getValue().equals(spinner.getSelectedItem())){
                return entry.getKey();
            }
        }
        return "";
    }

	/**
	 * The form map is built before validation. Checks run in order (username, password, birth
	 * date, location, network) and only the first failure is reported. Any running login task is
	 * cancelled before a new one starts, so only the latest attempt reaches onPostExecute.
	 */
	private void executeLogin(String username, String password, String bdate, String uniqueId) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("usr", username);
		data.put("pwd", password);
		data.put("bdate", bdate);
        data.put("location_id", uniqueId);
		data.put("appid", getResources().getString(R.string.user_id));
		try {
			if ((user != null) && (pwd != null) && (birth_date != null) && (spinner != null)) {
                if(user.checkEmpty()) {
                    user.setError(R.string.lg_input_email_empty);
				} else if(pwd.checkEmpty()) {
                    pwd.setError(R.string.lg_input_pwd_empty);
				} else if(birth_date.getText().toString().equals("")){
                    birth_date.setError(getString(R.string.lg_input_mail_is_empty));
                } else if(uniqueId.equals("")) {
                    UXUtils.showSimpleSnackBar(in4uActivity, "Please select a location");
                } else if (haveNetConnection()) {
					if (authTask != null) {
						authTask.cancel(true);
					}
					authTask = new LoginAuthTask(data);
					// The thread pool executor lets the login run alongside the location task
					// instead of queuing behind it on the serial executor.
					authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							"http://api.login-service.example/auth/doin4ulogin.php?");
				} else {
					showAlertBoxForWIFI();
				}
			}
		} catch(Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * An empty or null message shows nothing at all, even when a code is present.
	 */
	private void onErrorAlert(int code, String message) {
		try {
			if (!TextUtils.isEmpty(message)) {
				AlertDialog.Builder customdialog = new AlertDialog.Builder(this);
				customdialog.setTitle(getString(R.string.error_code) + " " + code);
				customdialog.setMessage(message);
				customdialog.setIcon(R.drawable.icon_alert);

				customdialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				customdialog.show();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Credentials are stored only when both the usr and pwd keys are present in the submitted form
	 * map.
	 */
	private void saveInforUCredentials(HashMap<String, String> mData) {
		if (mData != null && mData.size() > 0) {
			if (mData.containsKey("usr") && mData.containsKey("pwd")) {
				mAppPreference.putString("inforu_username", mData.get("usr"));
				mAppPreference.putString("inforu_passwrod", mData.get("pwd"));
			}
		}
	}

	/**
	 * The token is stored under auth_success, then the same close-and-continue sequence as the
	 * skip path runs.
	 */
	private void startTargetActivity(String token) {
		try {
			if (eMessage != null) {
				eMessage.setVisibility(View.GONE);
			}
			mAppPreference.putString("auth_success", token);
			finishBookingViewPagers();
			startNextActivity();
			finishPopups();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only when the caller set fromBookingView and a token is not the only goal; otherwise success
	 * just closes the popups.
	 */
	private void startNextActivity() {
		if ((!needOnlyToken) && (getIntent() != null)
				&& (getIntent().getBooleanExtra("fromBookingView", false)))
			startBookingViewPagerActivity();
	}

	private void startBookingViewPagerActivity() {
		Intent viewPagerIntent = new Intent(getActivity(), BookingViewPagerActivity.class);
		// All extras of this screen's intent are forwarded, so the pager receives the same booking
		// context.
		viewPagerIntent.putExtras(getIntent());
		startActivity(viewPagerIntent);
	}

	/**
	 * Only the "noGo" result acts. An alertType of "tvtoast" shows a snackbar; anything else,
	 * including the empty string passed by LoginAuthTask, reveals the inline error text.
	 */
	public void handleResult(String result, String alertType) {
		hideProgressDialog();
		if (result.equalsIgnoreCase("noGo")) {
			if (alertType.equalsIgnoreCase("tvtoast")) {
				UXUtils.showSimpleSnackBar(this, getResources().getString(R.string.login_failure_toast));
			} else if (eMessage != null) {
				eMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public Activity getActivity() {
		return activity != null ? activity : this;
	}

	public static EdilabLoginActivity getIn4YouLoginActivity() {
		return in4uActivity;
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps a pending login response from touching a destroyed screen.
		if (authTask != null)
			authTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Holds the form map for the request and reuses it on success to save the credentials.
	 */
	private class LoginAuthTask extends AsyncTask<String, String, String> {

		private HashMap<String, String> mData = null;

		public LoginAuthTask(HashMap<String, String> data) {
			mData = data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// show progress dialog
			showProgressDialogWithArgs(
					getResources().getString(R.string.inforyou_login),
					getResources().getString(R.string.login_progress_text));
		}

		@Override
		protected String doInBackground(String... params) {
			HttpParams httpParameters = new BasicHttpParams();
			// A 20-second limit applies to both connecting and waiting for data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(params[0]);
			String responseText = "";
			try {
				if (mData != null) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Each map entry becomes one URL-encoded form field; HashMap gives no fixed
					// field order.
					for (Map.Entry<String, String> entry : mData.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					try {
						HttpResponse response = httpclient.execute(httppost);
						responseText = EntityUtils.toString(response.getEntity());
						// Takes the text between the last colon plus two characters and the last
						// double quote. For a body ending {"message":"Bad login"}, that yields Bad
						// login. If the last quote falls before that start index, substring
						// throws, the generic catch below handles it, and responseText still holds
						// the full body.
						showErrorDialog(responseText.substring(responseText.lastIndexOf(":") + 2,
								responseText.lastIndexOf("\"")));
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty string is returned when the request never produced a body, for example when
			// the host is unknown.
			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {
			// Three outcomes: a non-empty token saves the credentials and continues; otherwise an
			// "error" object shows its code and message; unparsable or empty bodies go to
			// handleResult as a failure.
			if (Utils.isNotEmpty(result)) {
				try {
					JSONObject jObject = new JSONObject(result);
					JSONObject error = jObject.optJSONObject("error");
					jObject.keys();
					Logger.onChannel(Channel.DEBUG, "# LOGIN RESPONSE RECEIVED");
					hideProgressDialog();
					String token = jObject.optString(UserData.KEY_TOKEN);
					Logger.onChannel(Channel.DEBUG, "# TOKEN PRESENT : " + Utils.isNotEmpty(token));
					if (Utils.isNotEmpty(token)) {
						saveInforUCredentials(mData);
						startTargetActivity(token);
					} else if (error != null) {
						int code = error.optInt("code");
						String message = error.optString("message");
						Logger.onChannel(Channel.DEBUG, "# CALLING ALERT WITH CODE : " + code + ", MESSAGE : "
								+ message);
						onErrorAlert(code, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handleResult("noGo", "");
				}
			} else {
				handleResult("noGo", "");
			}
		}
	}

    /**
     * Fetches the location list with a GET; it skips the request and returns an empty string when
     * the URL is empty or there is no network.
     */
    private class RetrieveLocationsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show progress dialog
            showProgressDialogWithArgs(
                    getResources().getString(R.string.inforyou_login),
                    getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";
            if (Utils.isNotEmpty(params[0]) && Utils.haveNetConnection(mContext)) {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpParams httpParams = httpclient.getParams();
                // Only the connect timeout is set here, at 30 seconds; no read timeout is
                // configured on this client.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                HttpGet httpget = new HttpGet(params[0]);
                try {
                    HttpResponse response = httpclient.execute(httpget);
                    if (response != null) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            try {
                                result = EntityUtils.toString(entity, "UTF-8");
                                if (result != null) {
                                    Logger.onChannel(Channel.DEBUG, "# result : result");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (Utils.isNotEmpty(result)) {
                hideProgressDialog();
                Log.i("RetrieveLocationsTask",result);
                try {
                    // Expects an object whose "data" array holds objects with "uniqueid" and
                    // "name". getString throws on a missing key, leaving earlier entries added but
                    // the spinner not set.
                    JSONArray arrayData = (new JSONObject(result)).getJSONArray("data");

                    for ( int i = 0; i < arrayData.length(); i++ ) {
                        JSONObject dataElement = arrayData.getJSONObject ( i );
                        String uniqueid = dataElement.getString ( "uniqueid" );
                        String name = dataElement.getString ( "name" );

                        // A repeated uniqueid overwrites its map entry, while the name list still
                        // gains one entry per element.
                        locations.put(uniqueid,name);
                        locationNames.add(name);
                    }
                    setLocationsSpinner();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The adapter wraps locationNames itself, so spinner positions follow the response order.
         */
        private void setLocationsSpinner() {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(EdilabLoginActivity.this,
                    android.R.layout.simple_spinner_item, locationNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
    }
	@Override
	protected void onStop() {
		// Ends the analytics session started in onStart.
		FlurryAgent.onEndSession(this);

		if (mAppPreference != null) {
			if (user != null) {
				// Saves the typed username so the next onCreate can prefill it.
				mAppPreference.putString("user_name", user.getText().toString());
			}
			mAppPreference.putString("in4u_login_status", "in4u_login_status");
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

}
