/*
 * Builds and animates a menu of icons over a linear ad, driven by the model's show, hide and fade
 * callbacks. On show it empties the shared menu view and adds one icon view per icon of the
 * current ad. Each icon goes into one of nine grid cells, or, in overlay mode, at numeric pixel
 * offsets. After each icon finishes loading, the menu is laid out and the tallest relevant cell is
 * measured. If that height is over the ad's allowed percentage, every icon is shrunk; the height
 * is then stored in the current ad and the model is told its dimensions changed. Touching an icon
 * fires its click tracker, then opens its link or a share chooser, and a Handler schedules a
 * fade-out after each fade-in.
 */
package com.peltevel.android.controller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISenv;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvast2;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearIconView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OISlinearMenuController
{
	private OISmodel				model;
	
	/**
	 * Holds the current ad's icon list from the latest showLinearMenu; the loop writes yPos into
	 * these same icon objects.
	 */
	private ArrayList<OISvast2.SClinearIcon>	icons;
	
	private AlphaAnimation			fadeIn;
	private AlphaAnimation			fadeOut;
	/**
	 * At most one fade-out is pending: fadeIn removes any earlier post before reposting, so
	 * repeated fades restart the timer instead of stacking.
	 */
	private Handler					fadeOutHandler = new Handler();
	private Runnable				fadeOutTask = new Runnable() {
		public void run() {
			fadeOut();
		}
	};
	
	public OISlinearMenuController(OISmodel aModel)
	{
		model = aModel;
		
		// fade in/out
		model.setLinearMenuListener(new OISmodel.LinearMenuListener()
		{
			public void onShowLinearMenu()
				{ showLinearMenu(); }
			
			public void onHideLinearMenu()
				{ hideLinearMenu(); }
			
			public void onFadeLinearMenu()
				{ fadeIn(); }
		});
		// Both animations take their duration from the ad's fade-out duration; fillAfter keeps the
		// final alpha once the run ends, so after fadeOut the menu stays at 0.01 alpha instead of
		// snapping back to full.
		fadeIn = new AlphaAnimation(0.01f, 1.0f);
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(model.getCurrentAd().getLinearMenuFadeOutDuration());
		fadeIn.setInterpolator(new DecelerateInterpolator());
		
		fadeOut = new AlphaAnimation(1.0f, 0.01f);
		fadeOut.setFillAfter(true);
		fadeOut.setDuration(model.getCurrentAd().getLinearMenuFadeOutDuration());
		fadeOut.setInterpolator(new AccelerateInterpolator());
	}
	
	// animations
	public void fadeIn()
	{
		model.getLinearMenuViewView().startAnimation(fadeIn);
		
		fadeOutHandler.removeCallbacks(fadeOutTask);
		// The fade-out is timed after the fade-in ends plus the delay; e.g. 500 ms duration and a
		// 3000 ms delay schedule fadeOut 3500 ms from now.
		fadeOutHandler.postDelayed(fadeOutTask, model.getCurrentAd().getLinearMenuFadeOutAfter() + model.getCurrentAd().getLinearMenuFadeOutDuration());
	}
	
	public void fadeOut()
	{
		model.getLinearMenuViewView().startAnimation(fadeOut);
		
		// Cancels any scheduled fade-out, so a direct fadeOut call is not followed by a second one
		// from the timer.
		fadeOutHandler.removeCallbacks(fadeOutTask);
	}
	
	/**
	 * Converts dp to pixels with the display density; in portrait the result is pulled halfway
	 * back toward the dp value. Example: 40 dp at density 3 gives 120 px, then 120 - round(80 /
	 * 2.0) = 80 px.
	 */
	private int getPixels(int dipValue)
	{
		Resources r = OISmodel.getContext().getResources();
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		if (OISenv.orientation().equals("portrait"))
		{
			px = (int)(px - Math.round((px - dipValue) / 2.0));
		}
		return px;
	}

	private void showLinearMenu()
	{
		// Clears icons from any earlier show first, so icons never pile up across calls; this also
		// leaves the view invisible and the stored height at 0 until icons load.
		hideLinearMenu();
		
		// With no icons the menu view is still made visible and faded in below, just empty.
		if ((model.getCurrentAd().getLinearMenu() != null) && (model.getCurrentAd().getLinearMenu().size() > 0))
		{
			icons = model.getCurrentAd().getLinearMenu();
			
			for (OISvast2.SClinearIcon i : icons)
			{
				final OISlinearIconView iconView = new OISlinearIconView(OISmodel.getContext());
				iconView.setDimensions(0, 0, getPixels(i.width), getPixels(i.height));
				iconView.setIcon(i);
				iconView.setVisibility(View.VISIBLE);
				
				// Outside overlay mode the menu position replaces each icon's vertical slot, so
				// only xPos chooses among that row's cells.
				if (!model.getCurrentAd().getLinearMenuPosition().equals("overlay"))
				{
					i.yPos = model.getCurrentAd().getLinearMenuPosition();
				}
				// Named xPos and yPos pairs map onto the nine cell layouts of the menu view; any
				// other pair falls through to the numeric branch.
				if ((i.xPos.equals("left")) && (i.yPos.equals("top")))
				{
					model.getLinearMenuViewView().topLeft.addView(iconView);
				}
				else if ((i.xPos.equals("left")) && (i.yPos.equals("middle")))
				{
					model.getLinearMenuViewView().middleLeft.addView(iconView);
				}
				else if ((i.xPos.equals("left")) && (i.yPos.equals("bottom")))
				{
					model.getLinearMenuViewView().bottomLeft.addView(iconView);
				}
				else if ((i.xPos.equals("center")) && (i.yPos.equals("top")))
				{
					model.getLinearMenuViewView().topCenter.addView(iconView);
				}
				else if ((i.xPos.equals("center")) && (i.yPos.equals("middle")))
				{
					model.getLinearMenuViewView().middleCenter.addView(iconView);
				}
				else if ((i.xPos.equals("center")) && (i.yPos.equals("bottom")))
				{
					model.getLinearMenuViewView().bottomCenter.addView(iconView);
				}
				else if ((i.xPos.equals("right")) && (i.yPos.equals("top")))
				{
					model.getLinearMenuViewView().topRight.addView(iconView);
				}
				else if ((i.xPos.equals("right")) && (i.yPos.equals("middle")))
				{
					model.getLinearMenuViewView().middleRight.addView(iconView);
				}
				else if ((i.xPos.equals("right")) && (i.yPos.equals("bottom")))
				{
					model.getLinearMenuViewView().bottomRight.addView(iconView);
				}
				else
				{
					// Numeric positions count only in overlay mode; an icon whose position matches
					// no cell in another mode is never added to the view, though it still gets
					// listeners and loads.
					if (model.getCurrentAd().getLinearMenuPosition().equals("overlay"))
					{
						try
						{
							int x = Integer.parseInt(i.xPos);
							int y = Integer.parseInt(i.yPos);
							
							// Both coordinates are parsed before the view is added, so a
							// non-numeric value on either axis leaves the icon out of the view.
							model.getLinearMenuViewView().addView(iconView);
							
							// A negative offset is measured from the right edge: x = -10 with ad
							// width 320 and icon width 50 gives 260. The icon width is in the
							// pixels from getPixels, matching the drawn size.
							if (x < 0)
								x = x + (model.getAdViewWidth()-getPixels(i.width));
							
							// A negative y is measured up from the bottom offset: y = -10 with ad
							// height 480, bottom offset 40 and icon height 50 gives 380.
							if (y < 0)
								y = y + (model.getAdViewHeight()-model.getOffsetBottom()-getPixels(i.height));
							
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.leftMargin = x;
							params.topMargin = y;
							iconView.setLayoutParams(params);
							
						}
						catch(NumberFormatException e)
						{
							// non-numeric positions are ignored
						}
					}
				}
				
				// Runs each time an icon finishes loading, so layout, measuring and scaling repeat
				// once per icon, and the last icon to finish sets the final height.
				iconView.setFinishListener(new OISlinearIconView.FinishListener()
				{
					public void onFinish()
					{
						// Positions the menu within the ad area, using its width, height and top
						// and bottom offsets, before the cell heights are read.
						model.getLinearMenuViewView().placeTo(model.getAdViewWidth(), model.getAdViewHeight(),
								model.getOffsetTop(), model.getOffsetBottom());
						
						// once an icon was loaded, calculate the linear menu height
						int linearMenuHeight = 0;
						// In top or bottom mode only that row's three cells count; in overlay mode
						// the tallest of all nine cells counts.
						if ((model.getCurrentAd().getLinearMenuPosition() != null) && (model.getCurrentAd().getLinearMenuPosition().equals("top")))
						{
							if (model.getLinearMenuViewView().topLeft.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().topLeft.getHeight();
							if (model.getLinearMenuViewView().topCenter.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().topCenter.getHeight();
							if (model.getLinearMenuViewView().topRight.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().topRight.getHeight();
						}
						if ((model.getCurrentAd().getLinearMenuPosition() != null) && (model.getCurrentAd().getLinearMenuPosition().equals("bottom")))
						{
							if (model.getLinearMenuViewView().bottomLeft.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().bottomLeft.getHeight();
							if (model.getLinearMenuViewView().bottomCenter.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().bottomCenter.getHeight();
							if (model.getLinearMenuViewView().bottomRight.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().bottomRight.getHeight();
						}
						if ((model.getCurrentAd().getLinearMenuPosition() != null) && (model.getCurrentAd().getLinearMenuPosition().equals("overlay")))
						{
							if (model.getLinearMenuViewView().topLeft.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().topLeft.getHeight();
							if (model.getLinearMenuViewView().topCenter.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().topCenter.getHeight();
							if (model.getLinearMenuViewView().topRight.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().topRight.getHeight();
							
							if (model.getLinearMenuViewView().middleLeft.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().middleLeft.getHeight();
							if (model.getLinearMenuViewView().middleCenter.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().middleCenter.getHeight();
							if (model.getLinearMenuViewView().middleRight.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().middleRight.getHeight();
							
							if (model.getLinearMenuViewView().bottomLeft.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().bottomLeft.getHeight();
							if (model.getLinearMenuViewView().bottomCenter.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().bottomCenter.getHeight();
							if (model.getLinearMenuViewView().bottomRight.getHeight() > linearMenuHeight)
								linearMenuHeight = model.getLinearMenuViewView().bottomRight.getHeight();
						}
						// A height of 0, with no cell measured yet, leaves the ad's stored menu
						// height as it was.
						if (linearMenuHeight > 0)
						{
							// scale icons if needed
							if ((linearMenuHeight * 100 / model.getAdViewHeight()) > model.getCurrentAd().getLinearMenuMaxHeightPercent())
							{
								// Integer percent is compared first, then the exact ratio gives
								// the factor: a 120 px menu in a 400 px ad is 30% against a 20%
								// limit, so icons scale by 20 / 30 ≈ 0.667.
								double linearMenuScaling = (double)model.getCurrentAd().getLinearMenuMaxHeightPercent() / ((double)linearMenuHeight * 100 / (double)model.getAdViewHeight());
								
								scaleIcons(model.getLinearMenuViewView().topLeft, linearMenuScaling);
								scaleIcons(model.getLinearMenuViewView().topCenter, linearMenuScaling);
								scaleIcons(model.getLinearMenuViewView().topRight, linearMenuScaling);
								scaleIcons(model.getLinearMenuViewView().middleLeft, linearMenuScaling);
								scaleIcons(model.getLinearMenuViewView().middleCenter, linearMenuScaling);
								scaleIcons(model.getLinearMenuViewView().middleRight, linearMenuScaling);
								scaleIcons(model.getLinearMenuViewView().bottomLeft, linearMenuScaling);
								scaleIcons(model.getLinearMenuViewView().bottomCenter, linearMenuScaling);
								scaleIcons(model.getLinearMenuViewView().bottomRight, linearMenuScaling);
								
							}
							
							// update model
							model.getCurrentAd().setLinearMenuHeight(linearMenuHeight);
						}
						
						// reset layout params to wrap content
						model.getLinearMenuViewView().topLeft.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().topCenter.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().topRight.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().middleLeft.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().middleCenter.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().middleRight.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().bottomLeft.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().bottomCenter.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().bottomRight.setLayoutParams(new LinearLayout.LayoutParams
								(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						
						// fire height change event
						model.setDimensions(model.getAdViewWidth(),model.getAdViewHeight());
					}
				});
				iconView.setTouchListener(new OISlinearIconView.TouchListener()
				{
					public void onTouchUp(OISlinearIconView view,
							OISvast2.SClinearIcon icon)
					{
						// Switches back to the normal image after the highlight shown on touch
						// down, before acting on the click.
						iconView.loadResource();
						
						// The tracking request goes out first whenever a tracker URL is set,
						// whatever action follows.
						if (icon.clickTrack.length() > 0)
							new OIShttp().get(icon.clickTrack);
						// A plain link opens only when no social network is set; a network other
						// than twitter or facebook leads to nothing beyond tracking.
						if ((icon.socialNetwork.length() == 0) && (icon.click.length() > 0))
						{
							Intent in = new Intent(Intent.ACTION_VIEW);
							in.setData(Uri.parse(icon.click));
							
							// Checks that some activity can handle the link before starting it,
							// since startActivity with no matching activity throws
							// ActivityNotFoundException.
							final List<ResolveInfo> list = OISmodel.getContext().getPackageManager().queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY );
							Boolean canOpen = (list.size() > 0);
							
							if (canOpen)
							{
								// Asks the model to resume the ad when the app regains focus after
								// the external activity.
								model.setResumeAdOnFocus(true);
								OISmodel.getContext().startActivity(in);
							}
							else
							{
								// When nothing can open the link, the icon's clickBack value goes
								// to the menu view's click listener instead.
								model.getLinearMenuViewView().fireClickListener(icon.clickBack);
							}
						}
						else if (icon.socialNetwork.equals("twitter"))
						{
							// The app value is matched as a lower-case substring of installed
							// package or activity names inside share.
							share("twit", icon.socialMessage, icon.socialURL, icon.socialImage);
						}
						else if (icon.socialNetwork.equals("facebook"))
						{
							share("facebook", icon.socialMessage, icon.socialURL, icon.socialImage);
						}
					}
					
					public void onTouchDown(OISlinearIconView view, OISvast2.SClinearIcon icon)
					{
						iconView.loadHighlightResource();						
					}
				});
				// Starts loading the icon image; the finish listener set above runs when loading
				// completes.
				iconView.loadResource();
			}
		}
		
		model.getLinearMenuViewView().setVisibility(View.VISIBLE);
		fadeIn();
	}
	
	/**
	 * Sets each child's size to its current laid-out width and height times s, rounded; e.g. 90x60
	 * at 0.667 becomes 60x40.
	 */
	private void scaleIcons(LinearLayout l, double s)
	{
		final int count = l.getChildCount();
		for(int i=0; i < count; i++)
		{
			l.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(
					(int)Math.round((double)l.getChildAt(i).getWidth() * s),
					(int)Math.round((double)l.getChildAt(i).getHeight() * s)));
		}
	}
	
	/**
	 * Builds one text ACTION_SEND intent for each installed activity whose package or class name
	 * contains app, then offers them in a chooser titled "Share". Facebook targets get the URL as
	 * text and the others get the message; with no match, no chooser opens.
	 */
	private void share(String app, String text, String url, String image)
	{
		model.setResumeAdOnFocus(true);
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		List<ResolveInfo> resInfo = OISmodel.getContext().getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty())
		{
			for (ResolveInfo info : resInfo)
			{
				Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
				targetedShare.setType("text/plain");
				// Installed names are lower-cased with the default locale before matching; app
				// itself is compared exactly as given.
				if ((info.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains(app)) ||
						(info.activityInfo.name.toLowerCase(Locale.getDefault()).contains(app)))
				{
					String msg = text;
					if (app.equals("facebook")) {
						msg = url;
					}
					targetedShare.putExtra(Intent.EXTRA_TEXT, msg.trim());
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
				}
			}
			if (!targetedShareIntents.isEmpty())
			{
				// remove(0) makes the first match the chooser's main intent and takes it out of
				// the list, so it is not repeated among the extra initial intents.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				OISmodel.getContext().startActivity(chooserIntent);
			}
		}		
	}
	
	private void hideLinearMenu()
	{
		// Hides and empties the menu view, then zeroes the ad's menu height to match the now empty
		// menu.
		model.getLinearMenuViewView().setVisibility(View.INVISIBLE);
		model.getLinearMenuViewView().reset();
		model.getCurrentAd().setLinearMenuHeight(0);
	}
	
	// events
	public void skip()
	{
		hideLinearMenu();
	}
	
	public void fireClickThruTracker()
	{
		// Reports the "click" event through the current ad's tracker.
		model.getCurrentAd().callTracker("click");
	}
}
