/*
 * Turns a controller description map into an Intent that starts the named controller activity. The
 * map's android_controller value is resolved to a class through Factory, and every map entry is
 * copied into the intent as a string extra. The launching activity's section extras are carried
 * over when they match. Failures yield null rather than an exception.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.Map;

public class ClassUtils implements ClassComponents, PackageComponents, IPush {

    /**
     * The c and id extras are forwarded only when the launching intent has both, the controller
     * name contains the section name after Utils.capitalizeFirstLetter, and both values are
     * non-empty. An unresolvable class or any other exception returns null.
     */
    private static Intent makeIntent(Activity activity, Map<String, String> controller) {
        Intent intent;

        if (controller == null) {
            intent = null;
        } else {
        	String controllerName = controller.get("android_controller");
            try {
                intent = new Intent(activity, Factory.of(Controller.class).getControllerClass(controllerName));
                setIntentData(controller, intent);
                Intent launchingIntent = activity.getIntent();
	            if(launchingIntent.hasExtra("c") && launchingIntent.hasExtra("id")) {
	            	String sectionName = launchingIntent.getStringExtra("c");
	            	if(controllerName.contains(Utils.capitalizeFirstLetter(sectionName))) {
	                    String section_uniqueid = launchingIntent.getStringExtra("id");
	
	                    if(Utils.isNotEmpty(sectionName) && Utils.isNotEmpty(section_uniqueid)) {
	                    	intent.putExtra("c", sectionName);
	                    	intent.putExtra("id", section_uniqueid);
	                    }
	            	}
	            }
            } catch (Exception e) {
                intent = null;
            }

        }
        return intent;
    }

    /**
     * Copies each entry, android_controller included, as a string extra; a null or empty map or a
     * null intent is left untouched. Returns the same intent it was given.
     */
    private static Intent setIntentData(Map<String, String> controller, Intent intent) {
        if (controller != null) {
            if (controller.size() != 0 && intent != null) {
                Iterator<Map.Entry<String, String>> iterator = controller.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    intent.putExtra(next.getKey(), next.getValue());
                }
            }
        }
        return intent;
    }

    /**
     * Returns null for a null map and otherwise whatever makeIntent builds, which is also null on
     * failure.
     */
    public static Intent getController(Map<String, String> controller, Activity activity)
            throws ClassNotFoundException {
        Intent intent = null;

        if (controller != null) {
            intent = makeIntent(activity, controller);
        }
        return intent;
    }

}
