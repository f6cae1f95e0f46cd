/*
 * Fragment whose single button toggles an on/off flag kept in the button's tag and reports each
 * toggle to the injected Handler as message 1000 for on and 2000 for off.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SwitchSRLComponentStatus  extends Fragment{
	
	private Button switchStatus;
	
	private Handler handler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A new button is made on each view creation, so the flag restarts at false and the label
		// at Disabled.
		switchStatus= new Button(getActivity());
		switchStatus.setText("Disabled");
		switchStatus.setTag(false);
		switchStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean status = (Boolean) v.getTag();
				if(!status)
					status = true;
				else
					status = false;
				
				switchStatus.setTag(status);
				switchStatus.setText(status ? "On SRL" : "Off SRL");
				// setHandler must be called before the first click, because the handler field is
				// used here without a null check.
				handler.sendEmptyMessage( status  ? 1000 : 2000 ); 
				
			}
		});
		
		return switchStatus;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
