/*
 * A fragment for a tile board page; its view creation works out a third of the display width and
 * inflates the tile board header layout.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class TileBoardPage extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int board_size = Utils.getDisplayWidth(getActivity()) / 3;
		View view = inflater.inflate(R.layout.tileboard_header, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
