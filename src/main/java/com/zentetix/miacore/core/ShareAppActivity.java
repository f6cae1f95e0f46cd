/*
 * Opens the system share chooser with plain text built from a JSON "controller_args" extra. It
 * falls back to string resources for any missing field, then finishes at once, because the
 * activity has no screen of its own.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.R;

import java.util.HashMap;

public class ShareAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, String> controller_args = new HashMap<String,String>();
		// A missing extra or a parse error is swallowed and leaves the map empty, so all three
		// share fields fall back to resource strings.
		try{
			String ctr_app = getIntent().getExtras().getString("controller_args");
			controller_args = (HashMap<String,String>)JSONParser.getInstance().parse(ctr_app, HashMap.class);
		}catch(Exception e){}
		String shareText = controller_args.get("share_text");
		String shareSubject = controller_args.get("share_subject");
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The subject also serves as the share title below.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject != null ? shareSubject : getApplicationContext().getResources().getString(R.string.casait_app_share_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText != null ? shareText : getApplicationContext().getResources().getString(R.string.casait_app_share_text));
		sendIntent.putExtra(Intent.EXTRA_TITLE, shareSubject != null ? shareSubject : getApplicationContext().getResources().getString(R.string.casait_app_share_subject));
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(sendIntent);
		finish();
	}

}
