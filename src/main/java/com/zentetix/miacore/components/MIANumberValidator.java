/*
 * Checks whether incoming data parses as an int and reports the result through signals that carry
 * a separately set value, not the tested data. onSetValue stores that value, onValidate fires
 * is_number or not_number with it, and onToNumber fires number with the parsed int. The instance
 * is retained, and the value is reset to null when components are ready.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors(
	{
		// reception definitions
		@Receptor({"number_validator.validate", "onValidate"}),	
		// reception to control setting of value
		@Receptor({"number_validator.set_value", "onSetValue"}),	
		// reception to trigger generation of number signal
		@Receptor({"number_validator.to_number", "onToNumber"}),	
	}
)
@Signals(
	{
		// transmission definitions
		@Signal({"number_validator.is_number", "is_number"}),
		@Signal({"number_validator.not_number", "not_number"}),
		@Signal({"number_validator.number", "number"}),
		
	}
)
public class MIANumberValidator extends MIABaseComponent {
	private Object value;
	
	@Override
	public boolean hasUI() {
		return false;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
		componentIsReady();
	}		
	
	@Override
	public void onComponentsReady() {
		/* vals */
		value = null;
	}   
	
	@Override
	public Object onMessageReceived(String eventFrom, String eventName,	Object message) {
		
		MessageModel messageModel = new MessageModel();
		
		if( message instanceof MessageModel ) {
			messageModel = (MessageModel)message;
		}		
		if( messageModel.getTrigger_event().equalsIgnoreCase("setValue") && messageModel.getMessage() != null ) {
			try {
				Float.valueOf(messageModel.getMessage().toString()).floatValue();
				
				(new MessageModel()).setTrigger_event("whichOne");
			} catch(Exception e) {
				e.printStackTrace();
			}	
		}

		
			
		return null;
	}
	
	// Only whole ints pass: "42" fires is_number, while "4.2", "" or null data fire not_number,
	// the last because toString throws.
	private void onValidate(Object data) {
		try {
			String text = data.toString();
			Integer.parseInt(text);
			fireSignal("is_number", value);
		}catch (Exception e) {
			fireSignal("not_number", value);
		}
	}
	
	private void onSetValue(Object data) {
		value = data;
	}
	
	// A failed parse fires nothing, so "abc" yields no signal.
	private void onToNumber(Object data) {
		try {
			String text = data.toString();
			int toInt = Integer.parseInt(text);
			fireSignal("number", toInt);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}	

}
