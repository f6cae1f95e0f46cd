/*
 * Shows the user's saved video favorites as a list. Both onCreate and onResume call
 * onCreateContentView, which installs the row click listener, adds a settings-driven title header
 * once and loads the favorites of type "video" from the database into a VideosArrayAdapter. A
 * swipe on a row asks to remove that favorite, and a tap opens the video detail controller for its
 * unique id. onRestart reloads the list, and the Flurry session is opened in onStart and closed in
 * onStop.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class FavoritesVideosListActivity extends FavoritesListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inherited activity and context fields are pointed at this instance before the
		// content is built.
		activity = this;
		mContext = this;
		onCreateContentView();
		hideProgressDialog();
	}

	@Override
	protected void onResume() {
		try {
			// On first launch onCreate and then onResume both run onCreateContentView, so the
			// content is built twice. Any exception is printed and swallowed, so super.onResume
			// still runs.
			mainContainer.setBackgroundColor(Color.TRANSPARENT);
			onCreateContentView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onCreateContentView() {
		mainContainer.setBackgroundColor(Color.TRANSPARENT);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				try {
					// The row id is narrowed to an int and resolved to the favorite's unique id.
					// If no item matches, ItemNotFoundException is caught below and the click is
					// ignored.
					String uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));
					// a swipe asks to remove the favorite, a tap opens it
					if (swipeDetector.swipeDetected()) {
						onCancelAlert(uniqueId);
					} else if (StringUtils.isNotEmpty(uniqueId)) {
						// The detail screen's class is looked up by name through Factory rather
						// than referenced directly.
						Intent intent = new Intent(
								FavoritesVideosListActivity.this,
								Factory.of(Controller.class).getControllerClass(
										"VideoDetailViewController"));
						// These extras tell the detail screen that it was opened from favorites
						// and which item to show.
						intent.putExtra("from_favorite", "yes");
						intent.putExtra("uniqueid", uniqueId);
						intent.putExtra("isChild", true);
						startActivity(intent);
					}
				} catch (ItemNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		addHeaderView();
		query();
	}

	@Override
	public void addHeaderView() {
		// headerAdded limits this to one header per instance, even though onCreateContentView runs
		// on every resume.
		if (!headerAdded) {
			headerAdded = true;
			tableHeader = (LinearLayout) getLayoutInflater().inflate(
					R.layout.cc_table_header, null);
			tvHeaderTitle = (MarqueeTextView) tableHeader
					.findViewById(R.id.table_title_header);
			tableHeader.setVisibility(View.VISIBLE);
			tvHeaderTitle.setVisibility(View.VISIBLE);

			// The header is styled and titled only when app_has_header is "yes"
			// (case-insensitive). Otherwise it is hidden in the else branch.
			if (IPConstants.app_settings.containsKey("app_has_header")
					&& (IPConstants.getKeySafely("app_has_header")
							.equalsIgnoreCase("yes"))) {
				if (IPConstants.app_settings.containsKey("app_has_custom_header")
						&& (IPConstants.getKeySafely(
								"app_has_custom_header")
								.equalsIgnoreCase("yes"))) {

					// A custom header passes the "videogalleries" key to the background styling,
					// and the standard header passes null.
					tableHeader = CustomTableHeader
							.setBackGroundOfTableHeader(getActivity(),
									tableHeader, "videogalleries");

				} else {
					tableHeader = CustomTableHeader
							.setBackGroundOfTableHeader(getActivity(),
									tableHeader, null);
				}

				// Uncategorised lists take the configured video gallery title, and categorised
				// lists show component. A title_header intent extra, checked below, overrides
				// both.
				if (!isCategorised) {
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
							&& IPConstants.getKeySafely(
									"app_std_title_header_uppercase")
									.equalsIgnoreCase("yes")) {
						tvHeaderTitle.setText(IPConstants
								.getKeySafely(
										"app_std_videogallery_view_title")
								.toUpperCase(Locale.getDefault()));
					} else {
						tvHeaderTitle.setText(IPConstants
								.getKeySafely(
										"app_std_videogallery_view_title"));
					}

				} else {
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
							&& IPConstants.getKeySafely(
									"app_std_title_header_uppercase")
									.equalsIgnoreCase("yes")) {
						tvHeaderTitle.setText(component
								.toUpperCase(Locale.getDefault()));
					} else {
						tvHeaderTitle.setText(Utils
								.capitalizeFirstLetters(component));
					}
				}
				if (Utils.isNotEmpty(getIntent()
						.getStringExtra("title_header"))) {
					tvHeaderTitle.setText(getIntent().getStringExtra(
							"title_header"));
				}

				// translate title header
				try {
					// The current title, lowercased, is used as a string resource name, so
					// "Videos" looks up a string named "videos". If none exists, getIdentifier
					// returns 0, getString throws, and the untranslated title stays.
					tvHeaderTitle.setText(getContext().getResources().getString(
							getContext()
									.getApplicationContext()
									.getResources()
									.getIdentifier(
											tvHeaderTitle.getText().toString()
													.toLowerCase(), "string",
											getContext().getPackageName())));
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// All three settings are read before any is applied. If the size is not an
					// integer or a value fails to parse, none of the font, size or colour is set.
					String headerFont = IPConstants
							.getKeySafely("app_std_title_header_font");
					int headerSize = Integer.parseInt(IPConstants
							.getKeySafely(
									"app_std_title_header_size"));
					int headerColor = ColorParser.parseColor(IPConstants
							.getKeySafely(
									"app_std_title_header_color"));

					Typeface tfHeader = FontManager.getInstance(getContext())
							.getFont(headerFont);

					tvHeaderTitle.setTypeface(tfHeader);
					tvHeaderTitle.setTextSize(
							TypedValue.COMPLEX_UNIT_SP, headerSize);
					tvHeaderTitle.setTextColor(headerColor);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The hidden header is still added to the list at the end of this method.
				tableHeader.setVisibility(View.GONE);

				try {
					mListView.removeHeaderView(tableHeader);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			mListView.addHeaderView(tableHeader);

		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		activity = this;
		mContext = this;
		// The favorites are reloaded from the database each time the activity comes back from
		// being stopped.
		requery();
	}

	@Override
	public void query() {
		requery();
	}

	@Override
	public void requery() {
		// An empty cursor hides the list and shows the "nofavorite" message. Otherwise the rows
		// are converted into mOfflineDataSet and a new adapter replaces the old one. The cursor
		// goes to Utils.manageCursor in both cases.
		final Cursor cursor = mDatabaseHelper.getFavorites("video");
		if (cursor.getCount() == 0) {
			mListView.setVisibility(View.GONE);
			handleExceptions(offlineBody, loadingDialog, "nofavorite");
		} else if (cursor.getCount() > 0) {
			mOfflineDataSet = converter(cursor);
			mListView.setVisibility(View.VISIBLE);
			offlineBody.setVisibility(View.GONE);
			mListView.setAdapter(new VideosArrayAdapter(
					getActivity(), R.layout.video_galleries_list_row,
					mOfflineDataSet));
		}
		Utils.manageCursor(cursor);
	}

	@Override
	protected void onStop() {
		// The Flurry session is closed before super.onStop, pairing the registration done in
		// onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
}
