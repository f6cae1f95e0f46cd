/*
 * Lists view states and sorts each one as fixed or transient; isStateFixed is simply the opposite
 * of isStateTransient.
 */
package com.zentetix.miauikit;

public enum MIAUIKitViewState
{
	NORMAL,
	SUCCESS,
	WARNING,
	ERROR,
	DISABLED,
	HIGHLIGHTED,
	SELECTED,
	FOCUSED,
	COUNT;
	
	public static boolean isStateTransient(MIAUIKitViewState state)
	{
		boolean isTransient;
		
		switch (state)
		{
			case NORMAL:
			case SUCCESS:
			case WARNING:
			case ERROR:
			case SELECTED:
			case DISABLED:
				isTransient = false;
				break;
			
			// HIGHLIGHTED, FOCUSED and COUNT reach this branch, so they count as transient.
			default:
				isTransient = true;
		}
		
		return isTransient;
	}
	
	public static boolean isStateFixed(MIAUIKitViewState state)
	{
		return !isStateTransient(state);
	}
}
