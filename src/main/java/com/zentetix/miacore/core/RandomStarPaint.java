/*
 * Paints a random scatter of rotated, resized copies of one star bitmap over the screen on each
 * onDraw, then lets ImageView draw its own content on top. The display is split into four
 * quadrants from the device's pixel size, and the same number of placement attempts is made in
 * each. Each accepted star rectangle is stored in starsRect, which is cleared at the start of
 * every draw. An attempt that would overlap a star already placed in the same pass is dropped.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class RandomStarPaint extends ImageView {
	/**
	 * Star image loaded once in init; its width sets the star size range and the right margin.
	 */
	private Bitmap src;
	/**
	 * Display size in pixels from the application resources, not the view's own size.
	 */
	private int deviceHeight;
	private int deviceWidth;
	/**
	 * Stars placed in the current onDraw pass, used for the overlap checks.
	 */
	private ArrayList<Rect> starsRect = new ArrayList<Rect>();
	public RandomStarPaint(Context context) {
		super(context);
		init();
	}

	public RandomStarPaint(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RandomStarPaint(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		src = BitmapLoader.getImageBitmap( IPConstants.getKeySafely("app_std_beacon_pop_up_award_beacon_star" ),  getContext() );
		deviceHeight = getContext().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		deviceWidth = getContext().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected void onDraw(Canvas canvas) {


		// Because getRandomInRange never returns its upper bound, this gives 7 to 14 attempts per
		// quadrant.
		int maxStars = getRandomInRange(7, 15);
		starsRect.clear();

		Rect r1 = new Rect();
		r1.set(0, 0, deviceWidth/2, deviceHeight/2);

		Rect r2 = new Rect();
		r2.set(deviceWidth/2, 0, deviceWidth, deviceHeight/2);

		Rect r3 = new Rect();
		r3.set(0, deviceHeight/2, deviceWidth/2, deviceHeight);

		Rect r4 = new Rect();
		r4.set(deviceWidth/2, deviceHeight/2, deviceWidth, deviceHeight);

		ArrayList<Rect> displayRects = new ArrayList<Rect>();
		displayRects.add(r1);
		displayRects.add(r2);
		displayRects.add(r3);
		displayRects.add(r4);

		for (Rect itRect : displayRects) {
			for (int i = 0; i < maxStars; i++) {
				// Example: a star image 40 px wide gives a square side from 10 to 59 px, since 60
				// is the top of the range and is never returned.
				int dimm = getRandomInRange(src.getWidth()/4, src.getWidth() + src.getWidth()/2);
				// Returns null when the star cannot fit or would overlap an earlier one, and that
				// attempt is then skipped.
				Rect randomStarRect = getRandomStarRect(itRect.left, itRect.right, itRect.top, itRect.bottom, dimm, dimm);
				if (randomStarRect != null) {
					int x = randomStarRect.left;
					int y = randomStarRect.top;	
					Bitmap rotateBitmap = getRotateBitmap(dimm, dimm);
					canvas.drawBitmap(rotateBitmap, x, y, null);
					starsRect.add(randomStarRect);					
				}
			}

		}

		// Called after the stars are painted, so the ImageView's own drawable ends up on top of
		// them.
		super.onDraw(canvas);
	}

	private int getRandomInRange(int inf, int sup) {
		// Holds every value from inf to sup inclusive; if inf is greater than sup the list is
		// empty and get throws.
		ArrayList<Integer> array = new ArrayList<Integer>();
		for (int i = inf; i <= sup; i++) {
			array.add(i);
		}
		Collections.shuffle(array);
		int iMin = 0;
		int iMax = array.size() - 1;
		// the list is shuffled, so the last position is never picked
		int iRand = (int) (iMin + Math.random() * (iMax - iMin));
		return array.get(iRand);

	}
	private Bitmap getRotateBitmap(int widht, int height) {
		int degree = getRandomInRange(10, 360);
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(src, widht, height, true);
		return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
	}

	private Rect getRandomStarRect( int xmin, int xmax, int ymin,  int ymax, int starClientWidth, int starClientHeight ) {
		// The bound grows stricter as x grows, so if even xmin fails then every x in the range
		// fails; returning null here keeps getRandomX from retrying with no valid value.
		if ( !isXInDisplayArea( starClientWidth, xmin ) )
			return null;
		int x = getRandomX( xmin, xmax, starClientWidth );
		int y = getRandomY( ymin, ymax, starClientHeight );
		Rect nStarRegion = getStarRect( starClientWidth, starClientHeight, x, y);	

		if ( isStarRectIntersect( nStarRegion ) )
			nStarRegion = null;
		return nStarRegion;
	}

	private int getRandomX( int inf, int sup, int starClientWidth ) {
		int nx = getRandomInRange( inf, sup );
		while (!isXInDisplayArea(starClientWidth, nx)) {
			nx = getRandomInRange( inf, sup );
		}
		return nx;
	}

	private int getRandomY( int inf, int sup, int starClientHeight ) {
		int ny = getRandomInRange( inf, sup );
		while (!isYInDisplayArea(starClientHeight, ny)) {
			ny = getRandomInRange( inf, sup );
		}
		return ny;
	}

	private boolean intersect( Rect r1, Rect r2 ) {
		int ax1 = r1.left;
		int ax2 = r1.right;
		int ay1 = r1.top;
		int ay2 = r1.bottom;

		int bx1 = r2.left;
		int bx2 = r2.right;
		int by1 = r2.top;
		int by2 = r2.bottom;

		// The comparisons are strict, so rectangles that only share an edge do not count as
		// overlapping.
		return (ax1 < bx2 && ax2 > bx1 && ay1 < by2 && ay2 > by1);
	}

	private boolean isStarRectIntersect( Rect r ) {
		if (starsRect.size() != 0) {
			for (Rect itRect : starsRect) {
				if (intersect(r, itRect)) {
					return true;
				}		
			}
		} else {
			return false;
		}
		return false;

	}

	private Rect getStarRect( int width, int height, int x, int y )  {
		Rect rect = new Rect();
		rect.left = x;
		rect.top = y;
		rect.right = x + width;
		rect.bottom = y + height;
		return rect;
	}

	private boolean isXInDisplayArea(int starWidth, int x) {
		// Example: with deviceWidth 1080 and a star image 40 px wide, x + starWidth must stay
		// below 1060.
		return x + starWidth < (deviceWidth - ( src.getWidth()/2));
	}

	private boolean isYInDisplayArea(int starHeight, int y) {
		// Leaves a bottom margin of 5% of the height in integer math: 1920 px gives 19 * 5 = 95,
		// so y + starHeight must stay below 1825.
		return y + starHeight < (deviceHeight - ((deviceHeight/100) * 5));
	}
}
