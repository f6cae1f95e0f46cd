/*
 * Moves the shared model between ad slots: preroll before content, postroll after it, and midroll
 * at content positions the config marks. Each switch first resets the state to idle.
 */
package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;

public class OISmainController
{
	private OISmodel		model;
	
	public OISmainController(OISmodel aModel)
	{
		model = aModel;
	}
	
	// events
	public void onBeforeContent()
	{
		model.setState("idle");
		model.setCurrentAdSlot("preroll");
	}
	
	public void onAfterContent()
	{
		model.setState("idle");
		model.setCurrentAdSlot("postroll");		
	}

	public void checkForMidroll()
	{
		int pos = model.getContentPosition();
		// Position 0 is skipped, so no midroll is chosen at the very start of content.
		if (pos > 0)
		{
			if (model.getConfig().isMidrollAt(pos))
			{
				model.setCurrentMidrollAt(pos);
				model.setState("idle");
				model.setCurrentAdSlot("midroll");
			}
		}
	}
}
