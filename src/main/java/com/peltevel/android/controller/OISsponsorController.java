/*
 * Shows and hides the sponsor bar when the model's sponsor listener fires. Each time the bar is
 * shown it is restyled from the config's colours, text size and text.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.view.View;

import com.peltevel.android.model.OISmodel;

public class OISsponsorController
{
	private OISmodel		model;
	
	public OISsponsorController(OISmodel aModel)
	{
		model = aModel;
		
		// show/hide
		model.setSponsorListener(new OISmodel.SponsorListener()
		{
			public void onShowSponsor()
				{ showSponsor(); }
			
			public void onHideSponsor()
				{ hideSponsor(); }
		});
	}
	
	private void showSponsor()
	{
		// Color.parseColor throws IllegalArgumentException on a malformed colour string, so the
		// configured colours must be parseable.
		model.getSponsorView().getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getSponsorBarColor()));
		model.getSponsorView().getTextView().setTextColor(Color.parseColor(model.getConfig().getSponsorTextColor()));
		model.getSponsorView().getTextView().setTextSize(model.getConfig().getSponsorTextSize());
		model.getSponsorView().getTextView().setText(model.getConfig().getSponsorText());
		model.getSponsorView().updateBackground();
		model.getSponsorView().bringToFront();
		// The close button is raised after the sponsor view, so it stays above the bar.
		model.getLinearCloseButton().bringToFront();
				
		model.getSponsorView().setVisibility(View.VISIBLE);
	}
	
	private void hideSponsor()
	{
		// INVISIBLE keeps the bar's space in the layout, unlike GONE.
		model.getSponsorView().setVisibility(View.INVISIBLE);
	}
	
	public void skip()
	{
		hideSponsor();
	}

}
