/*
 * A retained, UI-less component that reads offline_cache_channel from args at creation and then
 * reports itself ready.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

public class MIAOfflineCacheComponent extends MIABaseComponent {

	private String offline_cache_channel = "";
	
	@Override
	public boolean hasUI() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		
		// args must be present, because optJSONObject returns null otherwise and this line then
		// throws before componentIsReady runs.
		offline_cache_channel = getComponent().optJSONObject("args").optString("offline_cache_channel");

		componentIsReady();
	}
	
	@Override
	public void onComponentsReady() {		
	}

	@Override
	public Object onMessageReceived(String eventFrom, String eventName,	Object message) {
		
		MessageModel messageModel = new MessageModel();
		
		if( message instanceof MessageModel ) {
			messageModel = (MessageModel)message;
		}
		
		if( messageModel.getTrigger_event().compareToIgnoreCase("emitUrl") == 0 ) {
			new MessageModel(null, null, "getValue");
		}
		
		return null;
	}

}
