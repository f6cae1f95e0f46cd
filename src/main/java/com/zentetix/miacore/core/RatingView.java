/*
 * A horizontal row of countStar (5) equally wide star images that works as a rating control. Each
 * star has its rating (1 to 5) as tag and rating * 1000 as view id, and setStarValue uses these
 * ids to show every star up to the chosen one as filled and the rest as empty. Clicking a star
 * fills the stars up to it and reports its value to OnRatingChangeListener; setRating does the
 * same fill without calling the listener.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

public class RatingView extends LinearLayout {
	private int countStar = 5;
	private OnRatingChangeListener onRatingChangeListener;
	public RatingView(Context context) {
		super(context);
		init();
	}

	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() 
	{

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addStars(countStar);
	}

	private void addStars( int count ) {
		for (int i = 0; i < count; i++) 
		{
			ImageView star = new ImageView(getContext());
			int ratingValue = i + 1;
			star.setTag( ratingValue );
			// Ids 1000 to 5000 let setStarValue find a star from a rating with findViewById.
			star.setId(ratingValue * 1000);
			// add this star view
			LayoutParams starParams = new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);
			star.setLayoutParams(starParams);
			star.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			addView(star);
			star.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) {
					try { 
						int ratingValue = (int) v.getTag();
						int id = getViewIdFromRating(ratingValue);
						setStarValue(id);
						// If no listener has been set, this call throws and the catch prints the
						// error; the stars have already been updated by then.
						onRatingChangeListener.onStarClicked(ratingValue);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}

			});
		}
	}
	/**
	 * Takes a rating from 0 to countStar; 0 leaves every star empty.
	 */
	public void setRating(int rating){
		int id = getViewIdFromRating(rating);
		setStarValue(id);
	}
	
	private int getViewIdFromRating(int rating){
		return rating * 1000;
	}

	private void setStarValue(int id)  {


		// Empties every star first, so a lower rating also clears the stars above it.
		for (int j = 0; j < countStar; j++) {
			int id_s = (j+1)*1000;
			ImageView star = (ImageView)findViewById(id_s);
			star.setImageResource(R.drawable.start_empty);
		}


		// Example: id 3000 fills the stars with ids 3000, 2000 and 1000, then stops when id
		// reaches 0.
		while (id > 0) 
		{
			ImageView star = (ImageView)findViewById(id);
			star.setImageResource(R.drawable.start);
			id = id - 1000;
		} 


	}
	

	
	
	public OnRatingChangeListener getOnRatingChangeListener() {
		return onRatingChangeListener;
	}

	public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
		this.onRatingChangeListener = onRatingChangeListener;
	}
	
	public interface OnRatingChangeListener{
		void onStarClicked(int rating);
	}
}
