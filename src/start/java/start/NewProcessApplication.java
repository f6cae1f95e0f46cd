package start;

import com.bumptech.glide.request.target.ViewTarget;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.core.AppPreference;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's application as a device starts it, in a new process. Robolectric makes the application
 * anew for each test but keeps the classes loaded, so Glide's view-tag id, which MIABundle sets once
 * per process, is still set from the previous start, and the app's preferences singleton still holds
 * the previous start's preferences: both are cleared first.
 */
public class NewProcessApplication extends MIABundle {

	@Override
	public void onCreate() {
		// This must run before super.onCreate(), so this start sets the Glide tag id and the
		// preferences singleton anew rather than finding the previous start's values.
		ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
		ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
		ReflectionHelpers.setStaticField(AppPreference.class, "instance", null);
		super.onCreate();
	}
}
