/*
 * Collects a booking or information request and posts it to the backend. Pressing send checks the
 * connection and the two required fields, then merges the three request extras from the opening
 * screen with the typed fields into one post map for SendTask. The backend's answer decides the
 * outcome: on success a toast reports it and the screen closes, otherwise the form stays open.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The request form of a detail screen (booking or information request): name, email, phone and
 * a message, sent to the backend with the extras "request_type", "request_section" and
 * "request_item_id" that the detail screen passes.
 */
public class FormViewActivity extends ZenteTixActivity {

	private EditText etName, etEmail, etPhone, etMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_view_layout, R.id.form_view_scroll);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		etName = (EditText) findViewById(R.id.form_name);
		etEmail = (EditText) findViewById(R.id.form_email);
		etPhone = (EditText) findViewById(R.id.form_phone);
		etMessage = (EditText) findViewById(R.id.form_message);
		Button btnSend = (Button) findViewById(R.id.form_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connection is checked before the fields, so an offline user sees the offline
				// notice rather than a field error, and nothing is sent.
				if (!haveNetConnection()) {
					showOfflineToast();
					return;
				}
				// Only name and email are required; phone and message may go out as empty strings.
				if (Utils.isEmpty(etName.getText().toString()) || Utils.isEmpty(etEmail.getText().toString())) {
					Toast.makeText(FormViewActivity.this, R.string.form_fill_required, Toast.LENGTH_SHORT).show();
					return;
				}
				HashMap<String, String> postMap = new HashMap<String, String>();
				// extra() turns a missing extra into "", so all three request keys are always
				// present in the post.
				postMap.put("request_type", extra("request_type"));
				postMap.put("request_section", extra("request_section"));
				postMap.put("request_item_id", extra("request_item_id"));
				postMap.put("name", etName.getText().toString());
				postMap.put("email", etEmail.getText().toString());
				postMap.put("phone", etPhone.getText().toString());
				postMap.put("message", etMessage.getText().toString());
				new SendTask(postMap).run("sendrequest");
			}
		});
	}

	private String extra(String key) {
		String value = getIntent().getStringExtra(key);
		return value != null ? value : "";
	}

	/** posts the form and closes the screen when the backend took it */
	private class SendTask extends AsyncTask {

		private final HashMap<String, String> postMap;

		SendTask(HashMap<String, String> postMap) {
			super(FormViewActivity.this, true, R.string.data_sending_text);
			this.postMap = postMap;
		}

		@Override
		protected Void doInBackground(String... phpClass) {
			// phpClass[0] names the backend script whose url the form is posted to.
			final String result = queryRESTurlPost(FormViewActivity.this, getBaseUrl(phpClass[0]), postMap, offlineBody, loadingDialog);
			// The answer is handled on the UI thread because it shows a toast and may finish the
			// activity.
			runOnUiThread(new Runnable() {
				public void run() {
					boolean sent = false;
					try {
						// Success needs a JSON answer whose "code" is 200; optString also turns a
						// numeric 200 into "200". A null or non-JSON answer throws and leaves sent
						// false.
						sent = "200".equals(new org.json.JSONObject(result).optString("code"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(FormViewActivity.this, sent ? R.string.form_sent : R.string.form_not_sent, Toast.LENGTH_SHORT).show();
					// On failure the screen stays open with the typed values, so the user can send
					// again.
					if (sent) finish();
				}
			});
			return null;
		}

		@Override
		public String setupRequest() {
			return "sendrequest";
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}
}
