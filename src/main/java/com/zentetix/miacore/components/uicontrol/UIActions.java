package com.zentetix.miacore.components.uicontrol;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Actions that a {@link UIControl} reports to the component that hosts it.
 */
public interface UIActions {

	/**
	 * Called on an editor action of a text field; true when the action is consumed.
	 */
	boolean uiOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent);

	/**
	 * Called when the control is clicked.
	 */
	void uiOnClicked(View view);

	/**
	 * Fires the named signal of the hosting component with signal_params.
	 */
	void fireEvent(String signal, Object signal_params);
}
