/*
 * Non-UI component that keeps a JSON array, seeded from the args' "array" in onCreate and retained
 * across configuration changes. Receptors append to it, replace it, clear it, or append and then
 * emit it through the onArray signal. onMessageReceived separately handles an "addEmitArray"
 * message carrying a JSONObject by replacing the array with a one-element array and dispatching it
 * to the target uid as a "setValue" message.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({
	@Receptor({"add_to_array", "addToArray"}),
	@Receptor({"set_array", "setArray"}),
	@Receptor({"add_emit_array", "addToArrayAndEmit"}),
	@Receptor({"clean", "structClean"})
})
@Signals({
	@Signal({"array", "onArray"})
})
public class MIAStruct extends MIABaseComponent {

	private JSONArray array = null;

	@Override
	public boolean hasUI(){
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		try {
			// If args has no "array", the field stays null and addToArray adds nothing until
			// setArray or structClean supplies an array.
			array = getComponent().optJSONObject("args").optJSONArray("array");
		}catch (Exception e){
			e.printStackTrace();
		}
		componentIsReady();

	}

	@Override
	public void onComponentsReady() {

	}

	@Override
	public Object onMessageReceived(String targetUid, String trigger_event, Object message){
		MessageModel request = new MessageModel();
		if(message instanceof MessageModel) request = (MessageModel)message;
		if(request.getTrigger_event().equalsIgnoreCase("addEmitArray")){//NOSONAR
			if(request.getMessage() != null && request.getMessage() instanceof JSONObject){
				JSONObject map = (JSONObject)request.getMessage();
				// The previous contents are discarded, not appended to.
				array = new JSONArray();
				array.put(map);
				MessageModel setValue = new MessageModel(null, null, "setValue");
				setValue.setMessage(array);
				getDispatcher().dispatchMessage(onTargetUidRequested(), setValue);
			}
		}
		return null;
	}

	// Silently ignores nulls and adds nothing when no array has been set.
	private void addToArray(Object object){
		if(array != null && object != null)
		array.put(object);
	}

	private void setArray(Object object){
		// Arguments that are not a JSONArray are ignored and the current array is kept.
		if(object instanceof JSONArray)
		array = (JSONArray)object;
	}

	private void addToArrayAndEmit(Object object){
		addToArray(object);
		// Emits even when nothing was added, so the signal can carry the unchanged or null array.
		fireSignal("onArray", array);
	}

	private void structClean(Object object){
		array = new JSONArray();
	}

}
