package com.zentetix.miacore.core.pulltorefreshold;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * Wraps a scrollable view (the refreshable view) with a loading header above it and a loading
 * footer under it. Pulling the content down past its top (and, with an OnRefreshListener2, up past
 * its end) and releasing far enough starts a refresh: the header (footer) stays shown and the
 * listener is called, until onRefreshComplete.
 *
 * @param <T> type of the refreshable view
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
	/**
	 * Listener of a pull down refresh
	 */
	public interface OnRefreshListener<V extends View>
	{
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Listener of refreshes pulled from the start (down) and from the end (up)
	 */
	public interface OnRefreshListener2<V extends View>
	{
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Texts of the loading header and footer
	 */
	public interface ILoadingLayout
	{
		void setLastUpdatedLabel(CharSequence label);
	}

	/**
	 * The pulled distance is this many times the finger's move
	 */
	private static final float FRICTION = 2.0f;

	/**
	 * Milliseconds for the header or footer to slide into place or back.
	 */
	private static final int SCROLL_DURATION = 200;

	private final T mRefreshableView;
	private final LoadingLayout mHeader;
	private final LoadingLayout mFooter;
	/**
	 * 60 dp in pixels, e.g. 120 at density 2: both the header and footer height and the pull
	 * needed to start a refresh.
	 */
	private final int mLoadingHeight;
	/**
	 * The vertical move a finger must exceed before the pull is taken from the refreshable view.
	 */
	private final int mTouchSlop;

	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	/**
	 * While true, every touch that reaches this view is consumed and no new pull can start.
	 */
	private boolean mRefreshing = false;
	private boolean mBeingDragged = false;
	/**
	 * Direction of the current pull: true from the start (down), false from the end (up)
	 */
	private boolean mPullingFromStart = true;
	private float mInitialY;
	private float mLastY;
	private float mLastX;
	private ValueAnimator mScrollAnimator;

	/**
	 * True once the own children are added, after which added views go into the refreshable view
	 */
	private boolean mInitialised = false;

	/**
	 * Every label goes to both header and footer, so the two always show the same text.
	 */
	private final ILoadingLayout mLoadingLayoutProxy = new ILoadingLayout()
	{
		@Override
		public void setLastUpdatedLabel(CharSequence label)
		{
			mHeader.setLastUpdatedLabel(label);
			mFooter.setLastUpdatedLabel(label);
		}
	};

	public PullToRefreshBase(Context context)
	{
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLoadingHeight = Math.round(60 * getResources().getDisplayMetrics().density);

		mHeader = new LoadingLayout(context);
		mFooter = new LoadingLayout(context);
		// Made before the addView calls below while mInitialised is still false, so these three
		// children go to this layout itself.
		mRefreshableView = createRefreshableView(context, attrs);

		// The order header, content, footer is what puts the header above and the footer below;
		// weight 1 gives the content all remaining height.
		addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight));
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight));
		// Applies the hidden offsets to the padding given in the layout file
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		// From here on, addView sends children into the refreshable view.
		mInitialised = true;
	}

	/**
	 * The header and footer lie outside the padded area, hidden until the view scrolls: the top
	 * and bottom padding given here are reduced by their height
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		// E.g. top padding 10 with a 120 px header gives -110. getPaddingTop returns the reduced
		// value, so passing it back here reduces it again.
		super.setPadding(left, top - mLoadingHeight, right, bottom - mLoadingHeight);
	}

	/**
	 * @return the scrollable view that this view wraps
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * @return true when the refreshable view shows its very start, so a pull down may begin
	 */
	protected abstract boolean isReadyForPullStart();

	/**
	 * @return true when the refreshable view shows its very end, so a pull up may begin
	 */
	protected abstract boolean isReadyForPullEnd();

	/**
	 * @return the wrapped scrollable view
	 */
	public final T getRefreshableView()
	{
		return mRefreshableView;
	}

	/**
	 * @return the texts of the loading header and footer together
	 */
	public final ILoadingLayout getLoadingLayoutProxy()
	{
		return mLoadingLayoutProxy;
	}

	/**
	 * Only one listener kind is kept; setting one clears the other.
	 */
	public final void setOnRefreshListener(OnRefreshListener<T> listener)
	{
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener)
	{
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	/**
	 * Ends the refresh: hides the header (footer) again
	 */
	public final void onRefreshComplete()
	{
		// Does nothing when no refresh is running, so a second call changes nothing.
		if (mRefreshing)
		{
			mRefreshing = false;
			mHeader.reset();
			mFooter.reset();
			smoothScrollTo(0);
		}
	}

	/**
	 * Children given in a layout file go into the refreshable view
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		// Before mInitialised, children go to this layout. A refreshable view that is not a
		// ViewGroup sends later children here as well.
		if (mInitialised && mRefreshableView instanceof ViewGroup)
			((ViewGroup) mRefreshableView).addView(child, index, params);
		else
			super.addView(child, index, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// During a refresh this view never takes the gesture from the refreshable view.
		if (mRefreshing)
			return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// mLastX only serves to compare the horizontal and vertical moves.
				mInitialY = mLastY = event.getY();
				mLastX = event.getX();
				mBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Measured from the down point, since mLastY moves only once a drag starts.
				float dy = event.getY() - mLastY;
				float dx = event.getX() - mLastX;
				// Only a mainly vertical move past the slop counts; horizontal moves stay with the
				// refreshable view.
				if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx))
				{
					// Pulling down needs the start in view. Pulling up also needs an
					// OnRefreshListener2.
					if (dy > 0 && isReadyForPullStart())
					{
						mPullingFromStart = true;
						mBeingDragged = true;
					}
					else if (dy < 0 && mOnRefreshListener2 != null && isReadyForPullEnd())
					{
						mPullingFromStart = false;
						mBeingDragged = true;
					}
					// Restarting from here keeps the slop distance out of the pull.
					if (mBeingDragged)
						mInitialY = mLastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mBeingDragged = false;
				break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mRefreshing)
			return true;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mInitialY = mLastY = event.getY();
				// The gesture is claimed only when a pull could begin; otherwise the rest of it is
				// not sent here.
				return isReadyForPullStart() || (mOnRefreshListener2 != null && isReadyForPullEnd());
			case MotionEvent.ACTION_MOVE:
				if (!mBeingDragged)
					return false;
				mLastY = event.getY();
				int distance;
				// A pull down gives a negative scroll that shows the header, clamped so moving
				// back past the start cannot show the footer. FRICTION halves the finger's move:
				// 300 px down gives -150.
				if (mPullingFromStart)
					distance = Math.round(Math.min(0, mInitialY - mLastY) / FRICTION);
				else
					distance = Math.round(Math.max(0, mInitialY - mLastY) / FRICTION);
				scrollTo(0, distance);
				LoadingLayout layout = mPullingFromStart ? mHeader : mFooter;
				// The label turns to "release" once the pull reaches the full header height.
				layout.setReleaseLabel(Math.abs(distance) >= mLoadingHeight);
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (!mBeingDragged)
					return false;
				mBeingDragged = false;
				// A refresh needs a pull of at least the header height and a listener; anything
				// less slides back.
				if (Math.abs(getScrollY()) >= mLoadingHeight && (mOnRefreshListener != null || mOnRefreshListener2 != null))
					startRefresh();
				else
				{
					mHeader.reset();
					mFooter.reset();
					smoothScrollTo(0);
				}
				return true;
		}
		return false;
	}

	/**
	 * Shows the header (footer) as loading and calls the listener
	 */
	private void startRefresh()
	{
		// Set first, so touches are consumed while the listener runs and until onRefreshComplete.
		mRefreshing = true;
		if (mPullingFromStart)
		{
			mHeader.setRefreshing();
			// Keeps the header fully in view while loading.
			smoothScrollTo(-mLoadingHeight);
		}
		else
		{
			mFooter.setRefreshing();
			smoothScrollTo(mLoadingHeight);
		}

		// Called right after the slide starts; the listener may call onRefreshComplete at once.
		if (mOnRefreshListener != null)
			mOnRefreshListener.onRefresh(this);
		else if (mOnRefreshListener2 != null)
		{
			if (mPullingFromStart)
				mOnRefreshListener2.onPullDownToRefresh(this);
			else
				mOnRefreshListener2.onPullUpToRefresh(this);
		}
	}

	private void smoothScrollTo(int y)
	{
		// Stops a running slide so two animators do not both set the scroll.
		if (mScrollAnimator != null)
			mScrollAnimator.cancel();
		mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
		mScrollAnimator.setDuration(SCROLL_DURATION);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		mScrollAnimator.start();
	}

	/**
	 * Header or footer: a progress wheel, the state label and the last updated label
	 */
	private static final class LoadingLayout extends LinearLayout
	{
		private final ProgressBar progress;
		private final TextView label;
		private final TextView lastUpdated;

		LoadingLayout(Context context)
		{
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);

			progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			// Shown only while a refresh runs.
			progress.setVisibility(GONE);
			addView(progress);

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER_HORIZONTAL);
			int padding = Math.round(8 * getResources().getDisplayMetrics().density);
			texts.setPadding(padding, 0, padding, 0);
			label = new TextView(context);
			label.setText(R.string.pull_to_refresh_pull_label);
			texts.addView(label);
			lastUpdated = new TextView(context);
			lastUpdated.setVisibility(GONE);
			texts.addView(lastUpdated);
			addView(texts);
		}

		void setLastUpdatedLabel(CharSequence text)
		{
			lastUpdated.setText(text);
			// A null or empty label hides the line instead of leaving a blank row.
			lastUpdated.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
		}

		void setReleaseLabel(boolean release)
		{
			label.setText(release ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
		}

		void setRefreshing()
		{
			label.setText(R.string.pull_to_refresh_refreshing_label);
			progress.setVisibility(VISIBLE);
		}

		void reset()
		{
			label.setText(R.string.pull_to_refresh_pull_label);
			progress.setVisibility(GONE);
		}
	}
}
