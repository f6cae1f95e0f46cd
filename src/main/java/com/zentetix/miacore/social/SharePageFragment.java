/*
 * Builds one page of a grid of share targets: each ResolveInfo becomes a tappable cell showing the
 * target's icon and label, laid out row by row with a fixed number of columns. The owner creates
 * the fragment with newInstance, then sets rows, columns, page index, targets and callback through
 * the setters before the view is built; only the first four survive recreation through the
 * saved-instance Bundle. Once the view exists the callback hears onFragmentLoaded, and a tap on a
 * cell passes that cell's ResolveInfo back through onIntentClicked.
 */
package com.zentetix.miacore.social;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

public class SharePageFragment extends Fragment {
    /**
     * Grid size for this page: rows sets each row's weight and how many rows are built, columns
     * sets each cell's width and how cells wrap into rows.
     */
    private int rows;
    private int columns;
    private int pageIndex;
    /**
     * Share targets shown on this page, in display order; it must be set before onCreateView,
     * which iterates it without a null check, and must hold at most rows * columns entries.
     */
    private ArrayList<ResolveInfo> resolveInfos;

    private LinearLayout rowsContainer;

    /**
     * Not written to the Bundle, so after the fragment is recreated it stays null until the owner
     * sets it again; until then clicks and the loaded notice are dropped.
     */
    private SharePageFragmentInterface sharePageFragmentInterface;

    public static SharePageFragment newInstance() {
        // The arguments Bundle stays empty; all configuration arrives through the setters instead.
        Bundle args = new Bundle();
        SharePageFragment sharePageFragment = new SharePageFragment();
        sharePageFragment.setArguments(args);

        return sharePageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only when the fragment is being recreated; on a fresh start the values already
        // given through the setters are kept.
        if (savedInstanceState != null) {
            rows = savedInstanceState.getInt("rows");
            columns = savedInstanceState.getInt("columns");
            pageIndex = savedInstanceState.getInt("pageIndex");
            resolveInfos = savedInstanceState.getParcelableArrayList("resolveInfos");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read back in onCreate; ResolveInfo is Parcelable, so the list goes
        // into the Bundle directly.
        outState.putInt("rows", rows);
        outState.putInt("columns", columns);
        outState.putInt("pageIndex", pageIndex);
        outState.putParcelableArrayList("resolveInfos", resolveInfos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_page_fragment, null);

        rowsContainer = (LinearLayout) rootView.findViewById(R.id.rows_container);

        int idx;

        // Create all the rows
        ArrayList<LinearLayout> rowLayouts = new ArrayList<LinearLayout>();
        // One empty row per configured row, even when the page has fewer targets; trailing rows
        // stay empty but still hold their weight.
        for (idx = 0; idx < rows; idx++) {
            rowLayouts.add(createCellRow());
        }

        // Create all the cells
        ArrayList<RelativeLayout> columnLayouts = new ArrayList<RelativeLayout>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            columnLayouts.add(createCellParent(resolveInfo));
        }

        // Add each cell to its row
        for (idx = 0; idx < columnLayouts.size(); idx++) {
            // Cells fill rows left to right and integer division picks the row: with 3 columns,
            // cells 0 to 2 go to row 0 and cell 4 goes to row 1.
            rowLayouts.get(idx / columns).addView(columnLayouts.get(idx));
        }

        // Add all the rows to the container
        int rowIdx = 0;
        for (rowIdx = 0; rowIdx < rowLayouts.size(); rowIdx++) {
            rowsContainer.addView(rowLayouts.get(rowIdx));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Null-checked here, unlike onCreateView; logs each target's package with the page index
        // for debugging.
        if (resolveInfos != null) {
            for (int idx = 0; idx < resolveInfos.size(); idx++) {
                Logger.onChannel(Channel.DEBUG, "# " + pageIndex + " Has " + resolveInfos.get(idx).activityInfo.packageName);
            }
        }

        // Tells the owner this page's views exist, after onCreateView has placed every cell.
        if (sharePageFragmentInterface != null) {
            sharePageFragmentInterface.onFragmentLoaded();
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only logs the codes; this page does nothing else with activity results.
        Logger.onChannel(Channel.DEBUG, "# SHAREPAGEFRAGMENT > requestCode : " + requestCode + ", resultCode : " + resultCode);
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setResolveInfos(ArrayList<ResolveInfo> resolveInfos) {
        this.resolveInfos = resolveInfos;
    }

    public void setSharePageFragmentInterface(SharePageFragmentInterface sharePageFragmentInterface) {
        this.sharePageFragmentInterface = sharePageFragmentInterface;
    }

    /**
     * Makes one horizontal row with height 0 and weight 1/rows, so the rows split the container's
     * height equally; with 2 rows each gets weight 0.5. Its children are left-aligned and
     * vertically centred.
     */
    private LinearLayout createCellRow() {
        LinearLayout linearLayout = new LinearLayout(getActivity());

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0
        );
        linearLayoutParams.weight = 1.0f / (float) rows;
        linearLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        return linearLayout;
    }

    /**
     * Builds one cell: a RelativeLayout as wide as the screen width divided by columns (1080 px
     * over 4 columns gives 270 px) and as tall as its row, with a ripple background, centring a
     * vertical stack of an icon over a bold label of up to two lines. The whole cell is the click
     * target.
     */
    private RelativeLayout createCellParent(final ResolveInfo resolveInfo) {
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());

        LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels / columns,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        relativeLayout.setLayoutParams(relativeLayoutParams);
        relativeLayout.setBackgroundResource(R.drawable.default_ripple);

        LinearLayout linearLayout = new LinearLayout(getActivity());

        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Any non-zero value switches this boolean rule on, centring the stack both ways inside
        // the cell.
        linearLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        relativeLayout.addView(linearLayout);

        ImageView imageView = new ImageView(getActivity());

        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.share_panel_icon_width),
                getResources().getDimensionPixelOffset(R.dimen.share_panel_icon_height)
        );
        imageViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageViewParams);

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        linearLayout.addView(imageView);

        TextView textView = new TextView(getActivity());

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(textViewParams);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setTextColor(0xFF333333);
        textView.setSingleLine(false);
        textView.setMaxLines(2);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        // Padding on the top and sides but not the bottom sets the label apart from the icon above
        // it.
        textView.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                0
        );

        linearLayout.addView(textView);

        // Facebook's main app package, compared ignoring case, gets the built-in icon with a small
        // inset and the built-in label instead of what the package manager reports; every other
        // target shows its own icon and label.
        if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
            imageView.setPadding(
                    getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                    getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                    getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                    getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)
            );

            imageView.setImageResource(R.drawable.sdk_builtin_facebook_icon);

            textView.setText(R.string.sdk_builtin_facebook_label);
        } else {
            imageView.setImageDrawable(resolveInfo.loadIcon(getActivity().getPackageManager()));

            textView.setText(resolveInfo.loadLabel(getActivity().getPackageManager()));
        }

        // The listener captures this cell's ResolveInfo and reads the callback field at click
        // time, so a callback set after the view was built is still used.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharePageFragmentInterface != null) {
                    sharePageFragmentInterface.onIntentClicked(resolveInfo);
                }
            }
        });

        return relativeLayout;
    }
}
