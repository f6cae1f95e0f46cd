package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsdk.sdk.AdManager;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the list and page fragments: the list state that ZenteTixListActivity keeps for a
 * screen, kept here for a fragment (the subclass fills the views and contexts in onAttach and
 * onCreateView), with the row lookups and the progress, offline and push helpers.
 */
public abstract class GenericFragment extends Fragment implements IList {

	public static final ImageView.ScaleType SCALE_CENTER_CROP = ImageView.ScaleType.CENTER_CROP;

	public Activity mActivity;
	public Context mContext;
	public LayoutInflater mLayoutInflater;
	public SQLiteHelper mDatabaseHelper;
	public ProgressDialog loadingDialog;
	public ErrorView offlineBody;
	public PullToRefreshListView mPullRefreshListView;
	public LinearLayout tableFooter;

	public String nextDataUrl = "";
	public boolean genericLoad = false, loadMore = false, ptrTriggered = false, haveNet, isDataLoading = false;
	public int sizeLimit, mCurrentScrollState;

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();

	protected RelativeLayout adLayout;
	protected HashMap<String, String> adMap = new HashMap<String, String>();
	/**
	 * Three ad slots, all off until the settings are read.
	 */
	protected Boolean[] adBools = {false, false, false};
	protected AdManager mManager;

	/** The row at position, from the online set when it has rows, else from the offline set; an empty map when there is none. */
	public ConcurrentHashMap<String, String> getRowMap(int position) throws ItemNotFoundException {
		ConcurrentHashMap<String, String> rowMap = new ConcurrentHashMap<String, String>();
		try {
			// With both sets empty, the throw lands in the catch below, so the caller gets the
			// empty map, not the exception.
			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0) && (mOnlineDataSet == null || mOnlineDataSet.size() == 0)) {
				throw new ItemNotFoundException();
			}
			// The online set wins whenever it has rows, even if the offline set has more.
			if (mOnlineDataSet != null && mOnlineDataSet.size() > 0) {
				rowMap = mOnlineDataSet.get(position);
			} else {
				rowMap = mOfflineDataSet.get(position);
			}
		} catch (Exception e) {
			// An out-of-range position also ends here and returns the empty map.
			e.printStackTrace();
		}
		return rowMap;
	}

	/** The "uniqueid" of the row at position (see getRowMap); "" when there is none. */
	@Override
	public String getUniqueId(int position) throws ItemNotFoundException {
		String uniqueId = getRowMap(position).get("uniqueid");
		return uniqueId != null ? uniqueId : "";
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor) {
		return Utils.converter(cursor);
	}

	public boolean haveNetConnection() {
		// mContext is set by the subclass in onAttach. Before that, getActivity() is used, which
		// is null while detached.
		haveNet = Utils.haveNetConnection(mContext != null ? mContext : getActivity());
		return haveNet;
	}

	public void showProgressDialog() {
		// Skipped when detached or when the activity is finishing, because showing a dialog over a
		// finishing activity can throw.
		if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
			try {
				loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Dismisses this fragment's dialog; without one, the hosting screen's loading dialog (a list screen shows it while its pages load). */
	public void hideProgressDialog() {
		if (loadingDialog != null) {
			try {
				// Wrapped in try because the dialog's window may already be gone.
				loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getActivity() instanceof BaseAppActivity) {
			((BaseAppActivity) getActivity()).hideProgressDialog();
		}
	}

	public void showOfflineToast() {
		if (getActivity() != null) {
			// The snackbar needs the activity; while detached nothing is shown.
			UXUtils.showSimpleSnackBar(getActivity(), getString(R.string.std_error_connection_message_toast));
		}
	}

	/** Drops the push extras ("ctrl", "section_uniqueid") from the screen's intent, so the push is handled once. */
	@Override
	public void removePushExtras() {
		// The extras are removed from the activity's own intent, so every fragment of that screen
		// stops seeing them.
		if (getActivity() != null && getActivity().getIntent() != null) {
			if (Utils.hasBundleValue(getActivity().getIntent(), "ctrl")) {
				getActivity().getIntent().removeExtra("ctrl");
			}
			if (Utils.hasBundleValue(getActivity().getIntent(), "section_uniqueid")) {
				getActivity().getIntent().removeExtra("section_uniqueid");
			}
		}
	}

	/** The list answer parsed into rows; each list fragment parses its own answer. */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		// The default is an empty list, never null.
		return new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	}

	/** Shows the error view of errorType in place of the list, as the hosting screen does. */
	public void handleExceptions(View listView, View eView, Dialog pBar, String errorType) {
		((BaseAppActivity) getActivity()).handleExceptions(listView, eView, pBar, errorType);
	}

	/** Which ad slots the settings' ad map turns on, as the hosting screen reads them. */
	public Boolean[] getAdBooleans(HashMap<String, String> adMap) {
		// Needs an attached host that is a BaseAppActivity, or the cast fails.
		return ((BaseAppActivity) getActivity()).getAdBooleans(adMap);
	}
}
