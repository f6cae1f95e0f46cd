/*
 * Starts a Skype call from a Skype name. It first checks through PackageManager whether the Skype
 * package is installed. If the package is missing, it opens the store listing instead. Otherwise
 * it launches Skype's main activity with a "skype:" call URI.
 */
package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class SkypeHelper{
    
    public static void initiateSkypeUri(Context myContext, String mySkypeUri) {
      try{
	      // Make sure the Skype for Android client is installed.
	      if (!isSkypeClientInstalled(myContext)) {
	          goToMarket(myContext);
	          return;
	      }
	      // Create the Intent from our Skype URI.
	      Uri skypeUri = Uri.parse("skype:" + mySkypeUri + "?call");
	      Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
	      myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
	      // NEW_TASK is needed because the context passed in need not be an Activity.
	      myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      
	      // Launch the Skype activity.
	      myContext.startActivity(myIntent);
      }catch(Exception e){e.printStackTrace();}
    }

    public static boolean isSkypeClientInstalled(Context myContext) {
    	PackageManager myPackageMgr = myContext.getPackageManager();
		try {
		  // getPackageInfo throws NameNotFoundException when the package is not installed, which
		  // is the only path that returns false.
		  myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
		}
		  catch (PackageManager.NameNotFoundException e) {
		  return (false);
		}
		return (true);
    }
      
    /**
     * Launch errors, such as no app handling "market:" links, are printed and ignored.
     */
    public static void goToMarket(Context myContext) {
      try{
	      Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
	      Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
	      myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      myContext.startActivity(myIntent);
      }catch(Exception e){e.printStackTrace();}
    }
  }
