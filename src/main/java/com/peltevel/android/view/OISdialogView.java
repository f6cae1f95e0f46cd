/*
 * Asks the user to confirm a click-through with a two-button alert whose texts come from
 * OISconfig, and reports the choice to the listener as true for open and false for cancel. When
 * the config disables the alert, show reports true right away and shows nothing. The listener is
 * read when a button is pressed, so it may be set while the alert is open, but must be set before
 * show when the alert is disabled.
 */
package com.peltevel.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISmodel;

public class OISdialogView{
	
	private OISconfig config;
	private AlertDialog.Builder builder;
	private OISdialogClickListener listener;
	
	public static interface OISdialogClickListener{
		public void onClick(boolean value);
	}
	
	public OISdialogView(OISconfig config){
		
		this.config = config;
		
	}
	
	public void setClickListener(OISdialogClickListener listener){
	
		this.listener = listener;
        
	}
	
	public void show(){
		
		if( config.isClickThruAlertEnabled() ){
			
			builder = new AlertDialog.Builder( OISmodel.getContext() );
            
            builder.setTitle( config.getClickThruAlertTitle() );
            builder.setMessage( config.getClickThruAlertMessage() );
            
            builder.setPositiveButton( config.getClickThruAlertOpenButtonTitle(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	
                        	if( listener != null ){
                        		listener.onClick(true);
                        	}
                        	
                        }
                    });
            
            builder.setNegativeButton( config.getClickThruAlertCancelButtonTitle(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	
                        	if( listener != null ){
                        		listener.onClick(false);
                        	}
                        	
                        }
                    });
            
            // Back presses and outside touches cannot close the alert, so it ends only through one
            // of the two buttons.
            builder.setCancelable(false);
            
            builder.show();
			
		} else {
			
			if( listener != null ){
        		listener.onClick(true);
        	}
			
			builder = null;
			
		}
		
	}
	
}
