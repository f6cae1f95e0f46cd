package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Runs the app as a person would, under Robolectric: the manifest's launcher activity first, then
 * each activity that the shown one starts. Used by the start program (AppStart) and by tests.
 */
public class AppRunner {

	private Activity current;
	private ActivityController<? extends Activity> controller;
	/** The screens beneath the shown one, top first: a covered activity's controller, or the intent of one not created yet. */
	private final Deque<Object> beneath = new ArrayDeque<>();
	private Bitmap frame;
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	/**
	 * Starts the manifest's MAIN / LAUNCHER activity and lets it settle. As on a device, the
	 * package carries a signing certificate and binding to one of its services connects to that
	 * service (Robolectric installs the package unsigned and binds to nothing by itself), and
	 * unbinding does not call onServiceDisconnected (Robolectric's default does). The
	 * device is on a connected Wi-Fi network, and the person has granted the permissions that the
	 * manifest asks for.
	 */
	public Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		// Any signature works here; what matters is that the package is no longer unsigned.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
				new Signature[] {new Signature("0123456789abcdef")};
		wifi(app);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// as on a device, unbinding tells the connection nothing (the app keeps one bound flag for all its screens)
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		String[] requested = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
		// Null when the manifest asks for no permission.
		if (requested != null) {
			shadowOf(app).grantPermissions(requested);
		}
		for (ServiceInfo service : app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SERVICES).services) {
			// Only services that pass this name test are created and made bindable; the others
			// keep Robolectric's default of binding to nothing.
			if (!service.name.startsWith("com.zentetix.") && !service.name.endsWith(".BeaconService")) {
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.name);
			ComponentName name = new ComponentName(app, cls);
			// One instance per service, kept in services, receives both the bindings and the
			// intents that start it.
			Service instance = Robolectric.buildService(cls).create().get();
			services.put(service.name, instance);
			Intent bind = new Intent(app, cls);
			IBinder binder = instance.onBind(bind);
			// A service whose onBind gives null stays unbound.
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
			}
		}
		// the application bound some of them while it was created, before the bindings above
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
			String owner = c.getClass().getName();
			// The connection's class name up to its first '$' names the class it is declared in,
			// so an inner or anonymous connection of a service class, e.g. "a.b.SomeService$1", is
			// connected to the "a.b.SomeService" instance; a name without '$' or starting with it
			// gets nothing.
			Service instance = owner.indexOf('$') > 0 ? services.get(owner.substring(0, owner.indexOf('$'))) : null;
			if (instance != null) {
				c.onServiceConnected(new ComponentName(app, instance.getClass()), instance.onBind(new Intent(app, instance.getClass())));
			}
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first launcher match is taken; with none, get(0) throws IndexOutOfBoundsException.
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, PackageManager.MATCH_ALL).get(0).activityInfo;
		// An explicit component lets show load the activity class by name.
		main.setClassName(info.packageName, info.name);
		return show(main);
	}

	/**
	 * Puts the device on a connected Wi-Fi network (the active one) and gives each network its type
	 * name, as a device reports them (Robolectric's networks carry no type name).
	 */
	private static void wifi(Application app) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is written into the field.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(info);
		// Networks that already carry a type name are left alone.
		for (NetworkInfo other : cm.getAllNetworkInfo()) {
			if (other.getTypeName() == null) {
				ReflectionHelpers.setField(other, "mTypeName",
						other.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			}
		}
	}

	/**
	 * Shows the activity that an intent names, as the system would (the shown one pauses, the new
	 * one starts, the covered one stops and waits beneath), and lets it settle.
	 */
	public Activity show(Intent intent) throws Exception {
		return show(intent, new ArrayList<>());
	}

	/** Shows the intent's activity, with the screens started just before it (latest first) waiting between it and the covered one. */
	@SuppressWarnings("unchecked")
	private Activity show(Intent intent, List<Intent> startedBefore) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The covered activity pauses before the new one is created and stops only after it is
		// resumed, the order a device uses; one that finished meanwhile is destroyed instead of
		// waiting beneath.
		ActivityController<? extends Activity> covered = controller;
		if (covered != null) {
			covered.pause();
		}
		controller = Robolectric.buildActivity(cls, intent).setup();
		current = controller.get();
		if (covered != null) {
			covered.stop();
			if (covered.get().isFinishing()) {
				covered.destroy();
			} else {
				beneath.push(covered);
			}
		}
		// Pushed from the last to the first, so the latest ends on top: for [B, A], A is pushed,
		// then B, and B waits directly beneath the shown one.
		for (int i = startedBefore.size() - 1; i >= 0; i--) {
			beneath.push(startedBefore.get(i));
		}
		if (current instanceof TabActivity) {
			// as on a device, the tab activity's tab host is the one of its layout (Robolectric's
			// TabActivity hands out a TabHost of its own)
			ReflectionHelpers.setField(Shadow.extract(current), "tabhost", current.findViewById(android.R.id.tabhost));
		}
		settle(800);
		return current;
	}

	/** Makes the shown activity anew, as the system does when the screen turns, and lets it settle. */
	public Activity recreate() throws Exception {
		controller.recreate();
		current = controller.get();
		return settle(800);
	}

	/** Hands an intent to the shown activity as the system does for one on top: onPause, onNewIntent, onResume. */
	public Activity newIntent(Intent intent) throws Exception {
		controller.newIntent(intent);
		return settle(800);
	}

	/**
	 * Runs the main looper while background work (settings download, lists) goes on, for up to
	 * maxMillis, and follows the activities that the shown one starts. The looper's clock goes on
	 * as real time passes, and the window draws what changed, as the device's frames would
	 * (animations and scrollers move only so).
	 */
	public Activity settle(long maxMillis) throws Exception {
		// meanwhile frames come as the clock goes on, not each moving the clock on by itself
		ShadowChoreographer.setPaused(true);
		try {
			return run(maxMillis);
		} finally {
			// Unpaused even when run throws, so later code sees the default choreographer.
			ShadowChoreographer.setPaused(false);
		}
	}

	private Activity run(long maxMillis) throws Exception {
		long last = System.currentTimeMillis();
		long end = last + maxMillis;
		// Ends as soon as no activity is shown, e.g. after the last one finished.
		while (current != null && System.currentTimeMillis() < end) {
			long now = System.currentTimeMillis();
			// The looper clock moves on by the real time since the last pass, so delayed messages
			// fall due at the pace they would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			draw();
			deliverStartedServices();
			// the screens started since (by the shown one, a service or the application), latest
			// first as Robolectric hands them back: the latest is on top, the others wait beneath it
			List<Intent> started = new ArrayList<>();
			// The queue is drained every pass; intents naming no component are dropped.
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null) {
					started.add(next);
				}
			}
			if (!started.isEmpty()) {
				// The rest of the batch waits beneath the latest; show settles again, so one
				// settle can follow a chain of starts, each with a fresh time budget.
				return show(started.remove(0), started);
			}
			// A finishing activity with nothing beneath stays shown, and the loop runs on until
			// time is up.
			if (current.isFinishing() && !beneath.isEmpty()) {
				return reveal();
			}
			// Lets real time pass and background threads make progress between passes.
			Thread.sleep(25);
		}
		return current;
	}

	/**
	 * The shown activity has finished: it is destroyed and the one beneath comes back on top, as on
	 * a device (restarted and resumed, or created when it was started but never shown); when none is
	 * left, the app has closed and none is shown (null).
	 */
	@SuppressWarnings("unchecked")
	private Activity reveal() throws Exception {
		Activity finished = current;
		controller.pause().stop().destroy();
		while (!beneath.isEmpty()) {
			Object below = beneath.pop();
			if (below instanceof Intent) {
				// The one above is already destroyed, so show must not pause or stop it again.
				controller = null;
				return show((Intent) below);
			}
			controller = (ActivityController<? extends Activity>) below;
			current = controller.get();
			if (!current.isFinishing()) {
				controller.restart();
				// the finished one's result, when it was started for one
				Map<Intent.FilterComparison, Object> starts = ReflectionHelpers.getField(
						Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "intentRequestCodeMap");
				Object started = starts.get(new Intent.FilterComparison(finished.getIntent()));
				if (started != null && (int) ReflectionHelpers.getField(started, "requestCode") >= 0) {
					shadowOf(current).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
				}
				// The result is handed over after onRestart and before onResume, the order in
				// which a device calls onActivityResult.
				controller.resume();
				return settle(800);
			}
			// it finished while it was covered
			controller.destroy();
		}
		// none is left: the app has closed, and no screen is shown
		controller = null;
		current = null;
		return null;
	}

	/** Draws the shown activity's window when some of it changed since it was last drawn. */
	private void draw() {
		View root = current.getWindow().getDecorView();
		// Nothing is drawn before the first layout, since a bitmap cannot have a zero width or
		// height.
		if (!root.isDirty() || root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		// The bitmap is reused across passes and made anew only when the window's size changes.
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		}
		draw(root, new Canvas(frame));
	}

	/**
	 * Draws a window as the device's frame does: laid out first when a layout is pending (e.g. a list
	 * whose adapter changed), then drawn at the looper clock's time (the time its view animations go by).
	 */
	private static void draw(View root, Canvas canvas) {
		// Measured exactly to the size it already has, so a pending layout never resizes the
		// window.
		if (root.isLayoutRequested() && root.getWidth() > 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
		}
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		// Null for a view that is not attached to a window.
		if (attachInfo != null) {
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		}
		root.draw(canvas);
	}

	/** Hands each intent that started one of the app's services to that service, as the system does. */
	private void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				continue;
			}
			// Flags are 0 and start ids rise from 1 across all services; intents for services not
			// kept here are dropped.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/** Waits until the shown activity is of the given class (or time runs out). */
	public Activity waitFor(Class<?> cls, long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		// On timeout this returns whatever is shown, possibly of another class or null.
		while (!cls.isInstance(current) && System.currentTimeMillis() < end) {
			settle(100);
		}
		return current;
	}

	public Activity current() {
		return current;
	}

	/** The root of what is on screen: the latest shown popup, else dialog, else the activity's window. */
	public View screen() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			return popup.getContentView().getRootView();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			return dialog.getWindow().getDecorView();
		}
		return current.getWindow().getDecorView();
	}

	/** The texts of the visible text views, in layout order. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(screen(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Trimmed, and blank texts are left out.
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/**
	 * Clicks the first visible view showing the text (or its parent that takes clicks), or the
	 * clickable view of that id name, then settles.
	 */
	public Activity tap(String text) throws Exception {
		View v = find(screen(), text);
		if (v == null) {
			// Searching scrolls lists and pages pagers, and leaves them where the text was found.
			v = scrollTo(screen(), text);
		}
		if (v == null) {
			throw new IllegalStateException("no view shows \"" + text + "\" on " + current.getClass().getSimpleName());
		}
		View target = v;
		// An ancestor that is a tab indicator takes precedence: the tab is selected instead of a
		// click.
		for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
			if (p.getParent() instanceof TabHost && isIndicator((TabHost) p.getParent(), p)) {
				return tab((TabHost) p.getParent(), p);
			}
		}
		// Climbs to the first ancestor that takes clicks; a row of an adapter view gets an item
		// click at its own position instead.
		while (!target.isClickable() && !target.hasOnClickListeners() && target.getParent() instanceof View) {
			View parent = (View) target.getParent();
			if (parent instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
				int pos = list.getPositionForView(target);
				list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
				return settle(1500);
			}
			target = parent;
		}
		target.performClick();
		return settle(1500);
	}

	/** Types the text into the visible edit field whose id name or hint is the name, as a person would. */
	public void type(String name, String text) {
		EditText field = (EditText) find(screen(), v -> v instanceof EditText && (name.equals(idName(v))
				|| (((EditText) v).getHint() != null && name.equalsIgnoreCase(((EditText) v).getHint().toString().trim()))));
		if (field == null) {
			throw new IllegalStateException("no field \"" + name + "\" on " + current.getClass().getSimpleName());
		}
		field.requestFocus();
		// Replaces the whole content rather than appending.
		field.setText(text);
	}

	/** Swipes a view (a list row, a pager) to the left with the finger, as a person does; then settles. */
	public Activity swipeLeft(View row) throws Exception {
		int[] at = new int[2];
		View root = row.getRootView();
		row.getLocationInWindow(at);
		// The finger starts at 90% of the width at mid-height, moves 8% ten times 10 ms apart and
		// lifts at 10%: for a width of 500, from x 450 to 50 in 110 ms.
		float y = at[1] + row.getHeight() / 2f, x = at[0] + row.getWidth() * 0.9f;
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.08f, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
		return settle(1000);
	}

	/** Presses the device's Back key: what is on screen (popup, dialog or the shown activity) takes it; then settles. */
	public Activity back() throws Exception {
		View screen = screen();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			// Back acts on the up that follows a tracked down, so both are sent.
			screen.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
		return settle(1500);
	}

	/**
	 * Selects the tab whose indicator was tapped, as the tab bar does (TabHost.setCurrentTab), and
	 * shows the tab's screen. Robolectric's TabHost keeps the tabs to itself, the indicators
	 * straight under it, and a tab's screen as an intent, which the device would run in the tab.
	 */
	private Activity tab(TabHost host, View indicator) throws Exception {
		ShadowTabHost shadow = Shadow.extract(host);
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadow, "tabSpecs");
		for (int i = 0; i < specs.size(); i++) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(specs.get(i));
			if (spec.getIndicatorAsView() == indicator) {
				Activity root = current;
				host.setCurrentTab(i);
				settle(300);
				// When selecting the tab started no activity by itself, its content intent is
				// shown as the tab's screen.
				if (current == root && host.getCurrentTab() == i && spec.getContentAsIntent() != null) {
					show(spec.getContentAsIntent());
				}
				return settle(1500);
			}
		}
		throw new IllegalStateException("no tab shows " + indicator);
	}

	/** Whether the view is the indicator of one of the host's tabs. */
	private static boolean isIndicator(TabHost host, View v) {
		ShadowTabHost shadow = Shadow.extract(host);
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadow, "tabSpecs");
		for (TabHost.TabSpec s : specs) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(s);
			if (spec.getIndicatorAsView() == v) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scrolls the lists on screen, row by row, and swipes the pagers, page by page, as a person
	 * would, until one shows the text.
	 */
	private View scrollTo(View v, String text) throws Exception {
		if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
			ViewPager pager = (ViewPager) v;
			// Each page gets 1500 ms to load before it is searched; list rows get 50 ms.
			for (int page = 0; page < pager.getAdapter().getCount(); page++) {
				pager.setCurrentItem(page);
				settle(1500);
				// The whole screen is searched, not only this pager.
				View f = find(screen(), text);
				if (f != null) {
					return f;
				}
			}
		}
		if (v instanceof android.widget.AbsListView) {
			android.widget.AbsListView list = (android.widget.AbsListView) v;
			for (int pos = 0; pos < list.getCount(); pos++) {
				list.setSelection(pos);
				settle(50);
				View f = find(screen(), text);
				if (f != null) {
					return f;
				}
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = scrollTo(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static View find(View v, String text) {
		return find(v, x -> (x instanceof TextView && ((TextView) x).getText() != null
				&& text.equalsIgnoreCase(((TextView) x).getText().toString().trim()))
				// a button showing an icon only is named by its id (e.g. btn_menu)
				|| (x.getId() > 0 && x.isClickable() && text.equals(idName(x))));
	}

	/** The first visible view, in layout order, that matches. */
	private static View find(View v, Predicate<View> match) {
		// A hidden view hides its whole subtree; a parent that matches wins over its children.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (match.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), match);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (android.content.res.Resources.NotFoundException e) {
			// Ids with no resource entry never match a name.
			return null;
		}
	}

	/** Writes a PNG of what is on screen. */
	public File png(File file) throws Exception {
		View root = screen();
		// A screen not laid out yet is laid out at 480 by 800 before drawing.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		draw(root, new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless; the quality argument does not change it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
