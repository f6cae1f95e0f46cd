/*
 * Shows a fixed reservation screen inside the base activity's layout, with the header made visible
 * before the content is built. All three ways out, the header back button, the layout's back
 * button and the system back key, set result code 200 and finish, so the caller sees the same
 * result whichever one is used.
 */
package com.zentetix.miacore.core;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetix.miacore.R;

public class ReservationActivity extends ZenteTixActivity {

	private TextView title;
	private TextView message;
	private Button back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		headerContainer.setVisibility(View.VISIBLE);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.reservation_layout, R.id.wrapper);

		title = (TextView) findViewById(R.id.title);
		message = (TextView) findViewById(R.id.message);
		back = (Button) findViewById(R.id.back);

		FontManager fontManager = FontManager.getInstance(mContext);
		Typeface helveticaNeueRegular = fontManager
				.getFont("HelveticaNeue-LightRegular.otf");

		Typeface helveticaNeueMedium = fontManager
				.getFont("HelveticaNeue-LightMedium.otf");

		title.setTypeface(helveticaNeueMedium);
		message.setTypeface(helveticaNeueRegular);
		back.setTypeface(helveticaNeueRegular);

		// The header back button is wired only when the base activity provides one.
		if (mBackButton != null) {
			mBackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(200);
					finish();
				}
			});
		}

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(200);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {

		setResult(200);
		finish();
	}

}
