/*
 * Shows a password recovery screen with a label, an email field and a send button, built in code
 * and configured from JSON passed in the intent's "controller_args" extra plus a UI style string.
 * onCreate parses the arguments into styles, components and style items, then calls
 * onCreateContentView to build the views and read texts and alert messages, then styleItemsInView
 * to apply style rules. Tapping send validates the address and starts a PasswordRecoverRequest
 * task that posts the user id and email. The task's download callbacks show the success or error
 * alert on the main thread; dismissing the success alert ends the activity with RESULT_OK.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PasswordRecoverActivity extends ZenteTixActivity {

	/**
	 * Parsed from the intent; styles, components and style_items are all read out of it in
	 * onCreate.
	 */
	private LinkedTreeMap<String,Object> controller_args = null;
	private ArrayList<LinkedTreeMap> styles = null;
	private ArrayList<LinkedTreeMap> style_items = null;
	private ArrayList<LinkedTreeMap> components = null;
	/**
	 * The three alert messages are filled from components in onCreateContentView; when still empty
	 * or one character long they fall back to string resources named in the style JSON.
	 */
	private String validation_alert_string = "";
	private String error_alert_string = "";
	private String success_alert_string = "";

	// GUI
	private View view;
	private LinearLayout container;
	private EditText editText; 

	//PasswordRecoverTask
	private PasswordRecoverRequest passwordRecoverRequest;

	/**
	 * Starts as an empty object so optString and optJSONObject calls still run if the stored style
	 * string cannot be parsed.
	 */
	private JSONObject tcpos_ui_style = new JSONObject();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Load & parse TCPOS UI styles
		try { tcpos_ui_style = new JSONObject(IPConstants.getKeySafely("tcpos_ui_style")); } catch (Exception e) { e.printStackTrace(); }
		
		// Base layout
		view = setContentView(R.layout.password_recover_activity, R.id.container);
		container = (LinearLayout) findViewById(R.id.container);

		// Controller arguments
		try {
			// Missing extras or unparsable JSON fall back to an empty map, so every later get on
			// it returns null.
			controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
		} catch (Exception e) {
			e.printStackTrace();
			controller_args = new LinkedTreeMap<String, Object>();
		}

		try {
			// A missing "styles" key leaves styles null; the loop over it below then throws inside
			// its try, and the catch sets style_items to an empty list.
			styles = (ArrayList<LinkedTreeMap>) controller_args.get("styles");
		} catch (Exception e) {
			e.printStackTrace();
			styles = new ArrayList<LinkedTreeMap>();
		}

		// Components
		try {
			// Likewise, a missing "components" key leaves this null, and the component loop in
			// onCreateContentView throws into its catch without applying any component.
			components = (ArrayList<LinkedTreeMap>) controller_args.get("components");
		} catch (Exception e) {
			e.printStackTrace();
			components = new ArrayList<LinkedTreeMap>();
		}

		// Style items
		try {
			for(LinkedTreeMap<String,Object> item : styles) {
				// Each style entry with "items" overwrites the last, so only the final one is
				// kept; with none, style_items stays null.
				if(item.keySet().contains("items")) style_items = (ArrayList<LinkedTreeMap>) item.get("items");
			}
		} catch (Exception e) {
			e.printStackTrace();
			style_items = new ArrayList<LinkedTreeMap>();
		}

		// Build the views
		onCreateContentView();

		// Style
		styleItemsInView();

		hideProgressDialog();
	}
	
	/**
	 * Adds the label, the email field and the send button to the container in that order, then
	 * walks the components to set their texts and the alert messages, resolves fallbacks, and
	 * wires the send click.
	 */
	@Override
	public void onCreateContentView() {
		int default_margin              = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		getResources().getDimensionPixelOffset(R.dimen.default_margin_small);
		int default_margin_tiny         = getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny);
		
		// Text view
		TextView label = new TextView(this);
		LinearLayout.LayoutParams title_params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		title_params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		title_params.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		title_params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		title_params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		label.setLayoutParams(title_params);
		label.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin));
		label.setTextColor(0xFF333333);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		label.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		label.setTypeface(FontManager.getInstance(this).getFont("ProximaNovaA-Light"));
		container.addView(label);

		// Edit text.
		editText = new EditText(this);
		LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		editTextParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		editTextParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		editTextParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		editText.setLayoutParams(editTextParams);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		editText.setMaxLines(1);
		editText.setSingleLine(true);
		editText.setGravity( Gravity.CENTER_VERTICAL | Gravity.LEFT);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Email-address variation so the keyboard offers an email layout; IME_ACTION_DONE above
		// gives a single Done action.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		editText.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
		editText.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
		editText.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));

		editText.setBackgroundDrawable(Utils.getCustomDrawable(this, Color.WHITE, Color.WHITE, 0xFFEFEFEF, 0, 1, 0));
		// Vertical padding is the default margin plus the tiny one, matching the send button
		// below.
		editText.setPadding(default_margin, default_margin + default_margin_tiny, default_margin, default_margin + default_margin_tiny);
		container.addView(editText);

		// Send button
		TextView sendButton = new TextView(this);
		LinearLayout.LayoutParams sendButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		sendButtonParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		sendButtonParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		sendButtonParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		sendButton.setLayoutParams(sendButtonParams);
		sendButton.setPadding(default_margin, default_margin + default_margin_tiny, default_margin, default_margin + default_margin_tiny);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		sendButton.setMaxLines(1);
		sendButton.setSingleLine(true);
		sendButton.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		sendButton.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
		sendButton.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
		sendButton.setBackgroundDrawable(Utils.getCustomDrawable(this, 
				 ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal") , 0) 
				,ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed") , 0),
				ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color") , 0),					
				Float.parseFloat(tcpos_ui_style.optString("buttons_border_width")),
				Float.parseFloat(tcpos_ui_style.optString("buttons_corner_radius")),					
				Float.parseFloat(tcpos_ui_style.optString("buttons_margin"))));
		container.addView(sendButton);

		// Apply the configured components
		try {
			// Components are matched on "name" case-insensitively; a missing key in any component
			// throws out of the whole loop, so later components are skipped and only the catch's
			// stack trace remains.
			for(LinkedTreeMap component : components) {
				if(component.get("name").toString().equalsIgnoreCase("form_component")) {
					LinkedTreeMap<String,Object> args = (LinkedTreeMap<String, Object>) component.get("args");
					LinkedTreeMap<String,Object> inline_model_conf = (LinkedTreeMap<String, Object>) args.get("inline_model_conf");

					ArrayList<LinkedTreeMap> fields = (ArrayList<LinkedTreeMap>) inline_model_conf.get("fields");
					for(LinkedTreeMap field : fields) {
						// An email field supplies the input hint, as a localized key, and the
						// message shown when validation fails.
						if(field.get("data_type").toString().equalsIgnoreCase("email")) {
							String initialKey = field.get("placeholder").toString();
							Logger.onChannel(Channel.DEBUG, "# password recover activity '" + "sendButton" + "' key is : " + initialKey);
							String localisedKey = StringUtils.localizeRaw(getContext(), initialKey);
							Logger.onChannel(Channel.DEBUG, "# password recover activity '" + "sendButton" + "' key (localized) is : " + localisedKey);
							editText.setHint(localisedKey);
							validation_alert_string = field.get("validation_error").toString();
						} else if(field.get("control_type").toString().equalsIgnoreCase("button")) {
							// Only the button field named send_button sets the button text.
							if(field.get("name").toString().equalsIgnoreCase("send_button")) {
								String initialKey = field.get("placeholder").toString();
								Logger.onChannel(Channel.DEBUG, "# password recover activity '" + "sendButton" + "' key is : " + initialKey);
								String localisedKey = StringUtils.localizeRaw(getContext(), initialKey);
								Logger.onChannel(Channel.DEBUG, "# password recover activity '" + "sendButton" + "' key (localized) is : " + localisedKey);
								sendButton.setText(localisedKey);
							}
						}
					}
				} else if(component.get("name").toString().equalsIgnoreCase("mia.uicontrol")) {
					LinkedTreeMap<String,Object> args = (LinkedTreeMap<String, Object>) component.get("args");
					// Only a ui control whose identifier is mia.ui.label sets the label, from its
					// ui_view_properties "text".
					if(args.get("ui_view_identifier").toString().equalsIgnoreCase("mia.ui.label")) {
						LinkedTreeMap<String,Object> ui_view_properties = (LinkedTreeMap<String, Object>) args.get("ui_view_properties");

						String initialKey = ui_view_properties.get("text").toString();
						Logger.onChannel(Channel.DEBUG, "# [A] password recover activity '" + "label" + "' key is : " + initialKey);
						String localisedKey = StringUtils.localizeRaw(getContext(), initialKey);
						Logger.onChannel(Channel.DEBUG, "# [A] password recover activity '" + "label" + "' key (localized) is : " + localisedKey);

						label.setText(localisedKey);
					}
				} else if(component.get("name").toString().equalsIgnoreCase("mia.ui.label")) {
					LinkedTreeMap<String,Object> args = (LinkedTreeMap<String, Object>) component.get("args");

					// Unlike the branches above, this one checks for missing args and text before
					// using them.
					if(args != null && args.get("text") != null) {
						String initialKey = args.get("text").toString();
						Logger.onChannel(Channel.DEBUG, "# [B] password recover activity '" + "label" + "' key is : " + initialKey);
						String localisedKey = StringUtils.localizeRaw(getContext(), initialKey);
						Logger.onChannel(Channel.DEBUG, "# [B] password recover activity '" + "label" + "' key (localized) is : " + localisedKey);

						label.setText(localisedKey);
					}
				} else if(component.get("name").toString().equalsIgnoreCase("mia.alert_view")) {
					LinkedTreeMap<String,Object> args = (LinkedTreeMap<String, Object>) component.get("args");

					// The alert uid decides which message its title fills: success_alert for
					// success, validation_error_alert for the network error alert.
					if(component.get("uid").toString().equalsIgnoreCase("success_alert")) {
						success_alert_string = args.get("title").toString();
					}
					if(component.get("uid").toString().equalsIgnoreCase("validation_error_alert")) {
						error_alert_string = args.get("title").toString();
					}
					
				} else if(component.get("name").toString().equalsIgnoreCase("std_navbar_styler")) {
					LinkedTreeMap<String,Object> args = (LinkedTreeMap<String, Object>) component.get("args");
					// A title present shows it in the nav bar; otherwise the nav text is disabled.
					if(args != null && args.containsKey("title") && args.get("title") != null) ableNavText(args.get("title").toString());
					else disableNavText();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Length up to one counts as unset, so an empty string takes the resource named by
		// reg_form_errors.recovery_success.
		if(success_alert_string == null || success_alert_string.length() <= 1) {
			success_alert_string = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("recovery_success"));
		}
		if(error_alert_string == null || error_alert_string.length() <= 1) {
			error_alert_string = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("recovery_error"));
		}
		if(validation_alert_string == null || validation_alert_string.length() <= 1) {
			validation_alert_string = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("recovery_not_valid"));
		}

		container.setBackgroundColor(0xFFEFEFEF);
		// A valid address hides the keyboard and starts a new request; an invalid one shows the
		// validation message as an error alert, which only closes the dialog.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email_in_edit_text = editText.getText().toString();
				if(EmailUtils.isValidAddress(email_in_edit_text)) {

					InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imgr.hideSoftInputFromWindow(container.getApplicationWindowToken(), 0);	

					// A request still running is cancelled first, so at most one is in flight.
					if (passwordRecoverRequest != null && passwordRecoverRequest.getStatus() == AsyncTask.Status.RUNNING) passwordRecoverRequest.cancel(true);
					passwordRecoverRequest = new PasswordRecoverRequest(PasswordRecoverActivity.this, email_in_edit_text);
					// The thread pool executor lets this task run alongside other AsyncTasks
					// instead of queuing behind them on the default serial executor.
					passwordRecoverRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showAlertWithText(validation_alert_string, true);
				}
			}
		});

		// Keyboard
		InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.hideSoftInputFromWindow(container.getApplicationWindowToken(), 0);	
	}

	/**
	 * Applies only style items whose id is "container". In its rules, the key "#" styles the root
	 * view and any other key styles the view found by that tag; each value is a map converted to a
	 * JSONObject for MIAStyler.bindStyle. The inner try means one bad rule stops the rest of that
	 * item's rules, while the outer loop continues.
	 */
	private void styleItemsInView() {
		try {
			for(LinkedTreeMap<String,Object> item : style_items) {
				String id    = item.get("id").toString();
				LinkedTreeMap<String,Object> rules = (LinkedTreeMap<String, Object>) item.get("rules");
				if(id.equalsIgnoreCase("container")) {
					try { 
						// Iterates the key value pairs
						for(Map.Entry<String, Object> entry : rules.entrySet()) {
							if(entry != null && entry.getKey() != null && entry.getValue() != null) {
								LinkedTreeMap<String,Object> linked_map = (LinkedTreeMap<String,Object>) entry.getValue();
								if(entry.getKey() != null && entry.getKey().compareToIgnoreCase("#") == 0) {
									MIAStyler.bindStyle(this, view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(linked_map)));
								} else {
									MIAStyler.bindStyle(this, view.findViewWithTag(entry.getKey()), JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(linked_map)));
								}
							}
						}
					} catch(Exception e) { e.printStackTrace(); }
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * The message is localized as a raw key before display. On OK, a non-error alert sets
	 * RESULT_OK with the current intent on this activity, or on its parent when it has one, and
	 * then goes back.
	 */
	private void showAlertWithText(String str, boolean is_error) {
		AlertDialog.Builder customdialog = new AlertDialog.Builder(this);
		customdialog.setMessage(StringUtils.localizeRaw(getContext(), str));

		// Copied to a final local so the anonymous listener can capture it.
		final boolean error = is_error;
		customdialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if(!error) {
					if(getParent() == null){
						setResult(Activity.RESULT_OK, getIntent());
					} else {
						getParent().setResult(Activity.RESULT_OK, getIntent());
					}
					onBackPressed();
				}
			}
		});
		customdialog.show();
	}

	/**
	 * Inner, not static, so it reaches the outer activity's resources, progress dialog and alert
	 * strings; it is also the listener for its own HTTP request.
	 */
	class PasswordRecoverRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener {

		private PasswordRecoverActivity activity;
	
		/**
		 * Only the activity and email are taken here; the URL and POST parameters are built in
		 * onPreExecute on the UI thread.
		 */
		public PasswordRecoverRequest(PasswordRecoverActivity activity, String email) {
			this.activity = activity;
			this.email = email;
		}   
	
		private String url = null;
		private String userid = null;
		private String email = null;
		private ArrayList<NameValuePair> params = null;
		private HttpBackgroundThread httpBackgroundThread = null;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	
			url = "https://api.service.example/auth/resetpassword.php";
			// The user id comes from a string resource and is sent with the email as POST
			// parameters.
			userid = getResources().getString(R.string.user_id);
	
			// Request parameters
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", userid));
			params.add(new BasicNameValuePair("email", email));
	
			Logger.onChannel(Channel.DEBUG,"# FINAL URL TO CALL IS : " + url);
			// The progress dialog shown here is hidden by the response and error callbacks, not by
			// onPostExecute.
			showProgressDialog();
		}
	
		@Override
		protected Void doInBackground(Void... ret) {
	
			// run() is called directly, so the request executes on this task's worker thread
			// rather than on a new thread.
			httpBackgroundThread = new HttpBackgroundThread(activity, url, this);
			httpBackgroundThread.setTag("POST");
			httpBackgroundThread.setReq_mode("POST");
			httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
			httpBackgroundThread.setShowDialog(false);
			httpBackgroundThread.setPostParams(params);
			httpBackgroundThread.run();
	
			return null;
		}
	
		/**
		 * Nothing is done here; all result handling happens in the listener callbacks.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	
		/**
		 * Required by the listener interface; this request expects JSON, so this only logs.
		 */
		@Override
		public void onImageDownloadComplete(ResponseObject resp, int array_size, int actual_pos, Class<?> activity, String url, String tag) {
			Logger.onChannel(Channel.DEBUG,"# CALLBACK ! onImageDownloadComplete");
		}
	
		@Override
		public void onJSONDownloadListener(ResponseObject resp, Class<?> activity, String method_name, String tag) {
			Logger.onChannel(Channel.DEBUG,"# CALLBACK ! onJSONDownloadListener");
	
			String responseString = null;
			String code = null;
	
			// A response without a stream shows no alert; only the progress dialog is hidden.
			if(resp.getInputStream() != null) {
				
				// Any read or parse failure leaves code null, which leads to the error alert.
				try { responseString = Utils.inputStreamToString(resp.getInputStream()); code = new JSONObject(responseString).optString("code"); } catch (Exception e) { e.printStackTrace(); }
	
				// The body's "code" tells whether the reset mail went out: only 200 is a success.
				if("200".equals(code)) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
			            @Override
			            public void run() {
			            	showAlertWithText(success_alert_string, false);
			            }
			        });
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
			            @Override
			            public void run() {
			            	showAlertWithText(error_alert_string, true);
			            }
			        });
				}
			}
			hideProgressDialog();
		}
	
		@Override
		public void onError(ResponseObject resp, Class<?> activity, String url) {
			hideProgressDialog();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
	            	showAlertWithText(error_alert_string, true);
	            }
	        });
		}
	}
	
	/**
	 * Resolves a string resource by name in this app's package; an unknown name gives id 0, and
	 * getString then throws Resources.NotFoundException.
	 */
	private String getStringFromJSONStyle(String str){
		 return getResources().getString(getResources().getIdentifier(str, "string", getPackageName()));
	}
	

}
