package start;

import com.bumptech.glide.request.target.ViewTarget;
import com.zentetix.miacore.MIABundle;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's application as a device starts it, in a new process. Robolectric makes the application
 * anew for each test but keeps the library classes loaded, so Glide's view-tag id, which MIABundle
 * sets once per process, is still set from the previous start: it is cleared first.
 */
public class NewProcessApplication extends MIABundle {

	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
		ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
		super.onCreate();
	}
}
