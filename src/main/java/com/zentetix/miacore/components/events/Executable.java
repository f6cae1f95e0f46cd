/*
 * Callback run when its event fires, given an untyped payload.
 */
package com.zentetix.miacore.components.events;

public interface Executable {
	public void onExecute(Object object);
}
