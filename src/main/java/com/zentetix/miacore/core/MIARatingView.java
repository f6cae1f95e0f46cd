/*
 * Compound view that inflates a rating layout with a title, a label and a RatingBar. setData
 * writes the average as "x/5", the count with a singular or plural word, and the bar value. All
 * three constructors run ini, so the child views exist before setData is called. Taps on the
 * comment button and on the rest of the view go to two separate OnRatingViewListener callbacks.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class MIARatingView extends LinearLayout {


    /**
     * Keeps whatever map was last passed to setData, null included.
     */
    private HashMap<String, Object> data = new HashMap<>(0);
    private OnRatingViewListener onRatingViewListener;
    private TextView title;
    private TextView ratingLabel;
    private RatingBar rating;


    public MIARatingView(Context context) {
        super(context);
        ini(context);
    }

    public MIARatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini(context);
    }

    public MIARatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ini(context);
    }


    public void setData(HashMap<String, Object> data) {
        this.data = data;
        // These defaults are used when data is null, so the label ends in "0/5" and the count
        // reads "0" with the plural word.
        String average = "0";
        String count = "0";
        if (data != null) {
            // Values are read under the keys "average" and "count" and turned into strings by
            // Utils.parseObjectToString.
            average = Utils.parseObjectToString(data.get("average"));
            count = Utils.parseObjectToString(data.get("count"));
        }


        ratingLabel.setText(getResources().getString(R.string.rating) + " " + average + "/5");


        // The singular word is used only when the count text equals "1", ignoring case; "01" or
        // "1.0" get the plural.
        title.setText(count + ((count.compareToIgnoreCase("1") == 0) ? " " + getResources().getString(R.string.rating_count_singular) : " " + getResources().getString(R.string.rating_count)));


        // If the average does not parse, for example "4,5", the exception is printed and the bar
        // keeps its earlier value.
        try {
            rating.setRating(Float.parseFloat(average));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The layout is inflated without attaching it, added with addView, and its children are found
     * on that inflated view.
     */
    private void ini(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.mia_rating_view_layout, this,
                false);
        title = (TextView) view.findViewById(R.id.title);
        ratingLabel = (TextView) view.findViewById(R.id.ratingLabel);
        rating = (RatingBar) view.findViewById(R.id.rating);


        addView(view);
        LinearLayout rating_button = (LinearLayout) view.findViewById(R.id.commentButton);

        // The comment button handles its own taps, so those taps do not reach the outer view's
        // rating listener.
        rating_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both handlers check for null, so taps before setOnRatingViewListener are
                // ignored.
                if (onRatingViewListener != null)
                    onRatingViewListener.onCommentClickListener();
            }
        });
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRatingViewListener != null)
                    onRatingViewListener.onRatingClickListener();
            }
        });


    }

    public void setOnRatingViewListener(OnRatingViewListener onRatingViewListener) {
        this.onRatingViewListener = onRatingViewListener;
    }


    public interface OnRatingViewListener {
        void onCommentClickListener();

        void onRatingClickListener();
    }
}
