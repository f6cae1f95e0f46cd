package com.zentetix.miacore.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that can be given its size from code and that tells a listener when it plays,
 * pauses and finishes.
 */
public class ExtVideoView extends VideoView
{
	/**
	 * Listener of the playback state
	 */
	public interface StateListener
	{
		void onPlay();

		void onPause();

		void onFinish();
	}

	private StateListener stateListener;

	/**
	 * Size set with setDimensions, 0 while none was set
	 */
	private int dimensionWidth;
	private int dimensionHeight;

	public ExtVideoView(Context context)
	{
		super(context);
		init();
	}

	public ExtVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ExtVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// The view installs its own completion listener on the player so it can report onFinish.
		// The overridden setOnCompletionListener stores the caller's listener instead of replacing
		// this one.
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// The caller's listener runs first, then onFinish.
				if (completionListener != null)
					completionListener.onCompletion(mp);
				if (stateListener != null)
					stateListener.onFinish();
			}
		});
	}

	private MediaPlayer.OnCompletionListener completionListener;

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l)
	{
		// This does not call super, which would replace the listener installed in init and lose
		// onFinish.
		completionListener = l;
	}

	public void setStateListener(StateListener stateListener)
	{
		this.stateListener = stateListener;
	}

	/**
	 * Sets the size the view measures to, and lays it out again
	 */
	public void setDimensions(int width, int height)
	{
		this.dimensionWidth = width;
		this.dimensionHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Both sides must be positive. A 0 or a negative value on either side falls back to normal
		// VideoView measuring.
		if (dimensionWidth > 0 && dimensionHeight > 0)
			setMeasuredDimension(dimensionWidth, dimensionHeight);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void start()
	{
		super.start();
		// onPlay fires on every call, after super.start() returns.
		if (stateListener != null)
			stateListener.onPlay();
	}

	@Override
	public void pause()
	{
		super.pause();
		if (stateListener != null)
			stateListener.onPause();
	}
}
