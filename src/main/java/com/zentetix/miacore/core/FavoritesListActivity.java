package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.zentetix.miacore.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The list screen that the favorites screens of each kind (news, locations, POIs, products,
 * services, staff, videos) share: the list with its one header, a swipe over a row that asks to
 * remove that favorite, and the removal itself.
 */
public abstract class FavoritesListActivity extends ZenteTixListActivity {

	/** The favorites type of each screen, as SQLiteHelper.getFavorites / deleteFavorite name it. */
	private static final Map<Class<?>, String> FAVORITE_TYPES = new HashMap<Class<?>, String>();
	static {
		// The type must match what SQLiteHelper stores. Lookup is by exact class, so a further
		// subclass of one of these screens gets null.
		FAVORITE_TYPES.put(FavoritesNewsListActivity.class, "news");
		FAVORITE_TYPES.put(FavoritesLocationsListActivity.class, "location");
		FAVORITE_TYPES.put(FavoritesPOIsListActivity.class, "poi");
		FAVORITE_TYPES.put(FavoritesProductsListActivity.class, "products");
		FAVORITE_TYPES.put(FavoritesServicesListActivity.class, "services");
		FAVORITE_TYPES.put(FavoritesStaffListActivity.class, "staff");
		FAVORITE_TYPES.put(FavoritesVideosListActivity.class, "video");
	}

	/** Tells a row click from a horizontal swipe over the row. */
	public static class SwipeDetector implements View.OnTouchListener {

		/**
		 * Measured in the raw pixels of event.getX(), with no density scaling.
		 */
		private static final int MIN_DISTANCE = 100;
		private float downX;
		private boolean swiped = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				// Each touch starts unswiped, so a click after an earlier swipe still reads as a
				// click.
				swiped = false;
				return false;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Swipes in either direction count, but only when the distance is strictly more
				// than 100.
				if (Math.abs(event.getX() - downX) > MIN_DISTANCE)
					swiped = true;
				// Always returns false, so the list still handles the touch and sends its item
				// click. The click handler can then ask swipeDetected() which of the two it was.
				return false;
			}
			return false;
		}

		public boolean swipeDetected() {
			return swiped;
		}
	}

	protected View mainContainer;
	protected boolean headerAdded = false;
	protected final SwipeDetector swipeDetector = new SwipeDetector();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainContainer = findViewById(R.id.parent_layout);
		// The detector is attached only when the base class found a list.
		if (mListView != null)
			mListView.setOnTouchListener(swipeDetector);
	}

	/** Loads the screen's favorites into the list (first time). */
	public abstract void query();

	/** Reloads the screen's favorites into the list. */
	public abstract void requery();

	/** The favorites are read whole from the database each time: no paging state to reset. */
	@Override
	public void resetParams() {
	}

	/** The favorites live in the local database: the offline list is the list. */
	@Override
	public void offlineListView() {
		requery();
	}

	/** Each screen sets its own adapter in requery(). */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	/** Each screen names its row layout when it builds its adapter. */
	@Override
	public int getRowLayout() {
		// 0 is not a layout resource. Nothing at this level should inflate it.
		return 0;
	}

	/**
	 * Asks whether to remove the favorite; on yes removes it and reloads the list.
	 */
	public void onCancelAlert(final String uniqueID) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.favorite_cancel_alert_title);
		dialog.setMessage(R.string.really_remove_from_favorites);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// The delete happens before the requery, so the reloaded list no longer shows the
				// row.
				mDatabaseHelper.deleteFavorite(uniqueID, FAVORITE_TYPES.get(getClass()));
				requery();
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Choosing "no" only closes the dialog; the favorite is kept.
				d.cancel();
			}
		});
		dialog.show();
	}
}
