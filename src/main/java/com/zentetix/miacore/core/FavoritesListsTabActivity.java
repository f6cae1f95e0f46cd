package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zentetix.miacore.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The favorites screen of the menu: one row for each section whose screen keeps favorites (the
 * controllers with a "favourites" component); a row opens that section's screen.
 */
public class FavoritesListsTabActivity extends ZenteTixListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list comes from the settings with no loading step, so the progress dialog is hidden
		// right away.
		onCreateContentView();
		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// Only map rows open a screen; any other item is ignored. The rows are the maps
				// from getFavoritesControllers.
				if (item instanceof ConcurrentHashMap) {
					@SuppressWarnings("unchecked")
					Intent intent = NavigationFactory.getInstance().createIntent(getActivity(), (ConcurrentHashMap<String, String>) item);
					// createIntent may give null for a row, and then nothing opens.
					if (intent != null)
						NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
				}
			}
		});
		offlineListView();
	}

	@Override
	public void offlineListView() {
		mOfflineDataSet = SettingsManager.getInstance().getFavoritesControllers();
		// When there are no sections, the list is hidden and the "nofavorite" error view is shown
		// in its place.
		if (mOfflineDataSet == null || mOfflineDataSet.size() == 0) {
			mListView.setVisibility(View.GONE);
			handleExceptions(offlineBody, loadingDialog, "nofavorite");
		} else {
			mListView.setVisibility(View.VISIBLE);
			// Hides an error view left from an earlier empty state.
			offlineBody.setVisibility(View.GONE);
			mListView.setAdapter(new FavoritestSectionsListAdapter(getActivity(), getRowLayout(), mOfflineDataSet));
		}
	}

	@Override
	public int getRowLayout() {
		return R.layout.favorites_sections_list_row;
	}

	/** The sections are read whole from the settings each time: no paging state to reset. */
	@Override
	public void resetParams() {
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public void setVariablesForDataSets() {
	}
}
