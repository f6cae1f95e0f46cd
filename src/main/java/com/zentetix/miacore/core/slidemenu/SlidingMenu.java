package com.zentetix.miacore.core.slidemenu;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu that lies behind the screen's content: showing it slides the content aside until
 * only the behind offset of it stays in view, and a drag or a tap on that part slides it back.
 * The content can also be dragged open, from its left margin or from anywhere, as the touch mode
 * says.
 */
public class SlidingMenu extends FrameLayout {

	/** Touch modes of the content: open by dragging from its margin, from anywhere, or not at all. */
	private static final int TOUCHMODE_MARGIN = 0;
	/**
	 * Any other value, such as 2, turns off dragging the closed menu open (see canDragFrom).
	 */
	private static final int TOUCHMODE_FULLSCREEN = 1;

	/** Attach styles: the whole window slides, or only the content under the action bar. */
	private static final int SLIDING_WINDOW = 0;

	private static final int ANIMATION_MILLIS = 250;

	/** Width of the left margin that starts a drag in TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_DP = 48;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final View shadow;

	/**
	 * 0 puts the menu on the left; any other value puts it on the right.
	 */
	private int mode = 0;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	/**
	 * In pixels; while it is 0 the content slides fully out of view.
	 */
	private int behindOffset;
	/**
	 * While it is 0 the menu never fades.
	 */
	private float fadeDegree;
	/**
	 * The target state: it changes when a slide starts, not when it ends.
	 */
	private boolean menuShowing;

	private final int touchSlop;
	private float downX;
	private float downY;
	private float startTranslation;
	private boolean dragging;

	public SlidingMenu(Activity activity) {
		super(activity);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		behind = new FrameLayout(activity);
		above = new FrameLayout(activity);
		shadow = new View(activity);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The shadow stays the last child of above, so it is drawn over the content moved in
		// later.
		above.addView(shadow);
		// Hidden while the content covers it; setAboveTranslation shows it once the content moves.
		behind.setVisibility(View.INVISIBLE);
	}

	/**
	 * @param mode 0 for a menu on the left; any other value puts it on the right.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @param touchModeAbove 0 drags open from the content's margin, 1 from anywhere on it, 2 never.
	 */
	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * The drawable drawn on the content's edge next to the menu.
	 */
	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	/**
	 * How much of the content, in pixels, stays in view while the menu shows.
	 */
	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
	}

	/**
	 * How far the menu fades out while it is covered: 0 not at all, 1 fully.
	 */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Puts the activity's current views above the menu and this menu in their place.
	 *
	 * @param slideStyle 0 slides the whole window, 1 only the content view.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// The window style moves all the decor view's children, action bar included; the other
		// style moves only the content frame's.
		ViewGroup host = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		while (host.getChildCount() > 0) {
			View child = host.getChildAt(0);
			host.removeViewAt(0);
			// Inserting at count - 1 keeps the shadow as the last child.
			above.addView(child, above.getChildCount() - 1);
		}
		host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		slideTo(openTranslation());
		menuShowing = true;
	}

	/**
	 * Slides the content back over the menu.
	 */
	public void showContent() {
		slideTo(0);
		menuShowing = false;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int shadowWidth = Math.round(8 * getResources().getDisplayMetrics().density);
		// The shadow sits just outside the content, left of it for a left menu and right of it
		// otherwise. E.g. at density 2 it spans -16 to 0.
		int shadowLeft = mode == 0 ? -shadowWidth : above.getWidth();
		shadow.layout(shadowLeft, 0, shadowLeft + shadowWidth, above.getHeight());
		if (menuShowing) {
			// A new width moves the open position, so the open content is put at the new one.
			setAboveTranslation(openTranslation());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			startTranslation = above.getTranslationX();
			dragging = false;
			// While the menu shows, a touch on the content that stays in view belongs to the menu.
			return menuShowing && isOnAbove(downX);
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// The move must be horizontal, past the slop, and start where dragging is allowed.
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && canDragFrom(downX)) {
				dragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the down; it is claimed only so a tap can close the menu.
			return menuShowing && isOnAbove(ev.getX());
		case MotionEvent.ACTION_MOVE:
			// Also reached after a down was intercepted on the content and no move has yet passed
			// the slop.
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				float open = openTranslation();
				float t = startTranslation + ev.getX() - downX;
				// Clamped between closed (0) and open on the menu's side. E.g. width 1000 and
				// offset 200: 0 to 800 for a left menu, -800 to 0 for a right one.
				t = open > 0 ? Math.max(0, Math.min(open, t)) : Math.min(0, Math.max(open, t));
				setAboveTranslation(t);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				// Released more than halfway open, the menu opens fully; otherwise it closes. E.g.
				// 450 of 800 opens.
				if (Math.abs(above.getTranslationX()) > Math.abs(openTranslation()) / 2) {
					showMenu();
				} else {
					showContent();
				}
			} else if (menuShowing) {
				// A tap on the content beside the menu closes it.
				showContent();
			}
			return true;
		default:
			return true;
		}
	}

	private boolean canDragFrom(float x) {
		if (menuShowing) {
			// While the menu shows, only the part of the content still in view can drag it back.
			return isOnAbove(x);
		}
		if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (touchModeAbove == TOUCHMODE_MARGIN) {
			int margin = Math.round(MARGIN_DP * getResources().getDisplayMetrics().density);
			// The margin lies on the menu's side. E.g. 48 dp at density 2: x up to 96 for a left
			// menu.
			return mode == 0 ? x <= margin : x >= getWidth() - margin;
		}
		// Any other touch mode never starts a drag while the menu is closed.
		return false;
	}

	private boolean isOnAbove(float x) {
		float t = above.getTranslationX();
		// The content's span after its shift, the shadow not included.
		return x >= t && x <= t + above.getWidth();
	}

	/** The content's shift when the menu shows: to the right for a left menu, else to the left. */
	private float openTranslation() {
		// Never negative, so an offset wider than the view gives no shift.
		float distance = Math.max(0, getWidth() - behindOffset);
		return mode == 0 ? distance : -distance;
	}

	private void slideTo(float translation) {
		behind.setVisibility(View.VISIBLE);
		// Cancelling first makes the new slide start from wherever the last one stopped.
		above.animate().cancel();
		above.animate().translationX(translation).setDuration(ANIMATION_MILLIS).setUpdateListener(
				new android.animation.ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(android.animation.ValueAnimator animation) {
						// Applies the fade and visibility again on every frame as the translation
						// changes.
						setAboveTranslation(above.getTranslationX());
					}
				}).start();
		if (getWidth() == 0) {
			// Not laid out yet: there is nothing to animate, so take the place at once.
			setAboveTranslation(translation);
		}
	}

	/** Moves the content and fades the menu by how much of it is still covered. */
	private void setAboveTranslation(float translation) {
		above.setTranslationX(translation);
		float open = Math.abs(openTranslation());
		// covered is 1 when closed and 0 when fully open; with no room to open, the menu counts as
		// covered. E.g. open 800 and shift 200: 0.75, and fade 0.5 gives alpha 0.625.
		float covered = open == 0 ? 1 : 1 - Math.abs(translation) / open;
		behind.setAlpha(1 - fadeDegree * covered);
		// The menu is hidden exactly when the content is back at 0.
		behind.setVisibility(translation == 0 ? View.INVISIBLE : View.VISIBLE);
	}
}
