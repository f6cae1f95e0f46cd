/*
 * Binds each activity to UIService between onStart and onStop, and registers it in the service's
 * history. Once connected, stores the service in static fields shared by all subclasses and routes
 * startActivity through it so login checks apply. Each connection flushes the pending push
 * intents, except for activities marked as splash.
 */
package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

public class UIServiceBaseActivity extends NFCBaseActivity implements ServiceConnection {

    /**
     * Shared by every activity; the last connection sets it, and a disconnect clears it for all of
     * them.
     */
    public static UIService uiservice;
    public static boolean uiServiceBound = false;
    
    @Override
    protected void onStart() {
        super.onStart();
        try{

            Intent service = new Intent(this, com.zentetix.miacore.core.UIService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; startService is also
            // called on it.
            bindService(service, this, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
            startService(service);
            UIService.registerActivity(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        
        super.onStop();
        try{
            UIService.unregisterActivity(this);
            stopService(new Intent(this,com.zentetix.miacore.core.UIService.class));
            unbindService(this);
            
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public synchronized void startActivity(Intent intent) {      
        if (intent != null){
           // With a "rawLaunch" extra, or while unbound, the plain start is used; routed launches
           // get FLAG_ACTIVITY_NEW_TASK and a login check.
           if (uiServiceBound && uiservice != null && (!Utils.hasBundleValue(intent, "rawLaunch"))) {     
                 uiservice.launchActivity(intent);
            }else {
                super.startActivity(intent);
            }
        }
    }
    
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {	 
        
        Logger.onChannel(Channel.DEBUG, "# ON SERVICE CONNECTED : push stack size is : " + UIService.getPushSize());
         if (service instanceof UIService.LocalUIServiceBinder){
             UIService.LocalUIServiceBinder localBinder = (UIService.LocalUIServiceBinder) service;
             UIServiceBaseActivity.uiservice = localBinder.getService();
             uiServiceBound = true;
             
             // An activity whose intent carries "isSplash" leaves the queue for a later activity
             // to flush.
             if(!Utils.hasBundleValue(getIntent(), "isSplash")){
             	  uiservice.showPushFromStack();
             }
          
         }
         
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Logger.onChannel(Channel.DEBUG, "# ON SERVICE DISCONNECTED");
        uiservice = null;
        uiServiceBound = false;
    }

    public static UIService getUiservice() {
        return uiservice;
    }
 
}
