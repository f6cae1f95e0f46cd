package com.zentetix.miacore.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.model.MIAModel;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.transformers.OptimusPrime;
import com.zentetix.miacore.components.uicontrol.UIActions;
import com.zentetix.miacore.components.uicontrol.UIControl;
import com.zentetix.miacore.components.uicontrol.UIMapper;
import com.zentetix.miacore.core.ClassUtils;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.EventsViewPagerActivity;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import start.AppRunner;

/**
 * The sample section "News and contact" (controller componentcontainer, stand-in settings inst_14),
 * opened from the dashboard: its list of news from a paged data source, and its contact form; and
 * a section made of one split view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentContainerFormTest {

	/**
	 * The list shows its data source's first page (the source asks for pages of two), reaching the
	 * bottom loads the next page, pulling to refresh loads the first page again; the contact form
	 * is sent only with its required field filled (the stand-in stores it); a tap on a news runs
	 * the list's junction (a segue to the events section); with the backend gone the list is read
	 * from the offline pack that the settings named at the start.
	 */
	@Test
	public void newsListAndContactForm() throws Exception {
		BackendServer.start();
		try {
			AppRunner app = open("News and contact");
			assertTrue(app.current() instanceof ComponentContainer);
			List<String> texts = app.texts();
			assertTrue(texts + "", texts.contains("Harbour reopens") && texts.contains("Saturday market moves"));
			assertFalse(texts + "", texts.contains("Summer festival programme"));

			RecyclerView list = find(app.current().getWindow().getDecorView(), RecyclerView.class);
			list.smoothScrollBy(0, 400);
			app.settle(2000);
			assertTrue(app.texts() + "", app.texts().contains("Summer festival programme"));

			SwipeRefreshLayout refresh = find(app.current().getWindow().getDecorView(), SwipeRefreshLayout.class);
			((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
			app.settle(2000);
			assertFalse(app.texts() + "", app.texts().contains("Summer festival programme"));

			app.tap("Send");
			assertTrue(app.texts().contains("The name is required"));
			assertEquals(0, stored().length());
			app.tap("OK");
			find(app.current().getWindow().getDecorView(), EditText.class).setText("Ada Lovelace");
			app.tap("Send");
			app.settle(2000);
			JSONArray stored = stored();
			assertEquals(1, stored.length());
			assertEquals("Ada Lovelace", new JSONObject(stored.getJSONObject(0).getString("contact")).getString("name"));

			assertTrue(app.texts() + "", app.texts().contains("Sent successfully"));
			app.tap("OK");
			app.tap("Harbour reopens");
			assertEquals(EventsViewPagerActivity.class, app.waitFor(EventsViewPagerActivity.class, 4000).getClass());

			BackendServer.stop();
			show(app);
			app.settle(3000);
			texts = app.texts();
			assertTrue(texts + "", texts.contains("Harbour reopens") && texts.contains("Summer festival programme"));
		} finally {
			BackendServer.stop();
		}
	}

	/**
	 * A section that is one split view (settings-splitview.json) shows a label in each pane: the
	 * background pane's above the track, the foreground pane's below it.
	 */
	@Test
	public void splitViewShowsBothPanes() throws Exception {
		System.setProperty("backend.settings", "settings-splitview.json");
		BackendServer.start();
		try {
			AppRunner app = open("Lake and town");
			Rect lake = shownAt(app.screen(), "The lake");
			Rect town = shownAt(app.screen(), "The town");
			assertTrue(lake + " " + town, !lake.isEmpty() && !town.isEmpty() && lake.bottom <= town.top);
		} finally {
			BackendServer.stop();
			System.clearProperty("backend.settings");
		}
	}

	/** A form whose settings have no args takes a dataChanged message from its data source. */
	@Test
	public void formWithoutArgsTakesChangedData() throws Exception {
		MIAFormComponent form = new MIAFormComponent();
		form.setComponent(new JSONObject().put("uid", "contact_form").put("name", "form_component"));
		assertNull(form.onMessageReceived("news_ds", "data_source",
				new MessageModel(new JSONObject().put("title", "Harbour reopens"), false, "dataChanged")));
	}

	/** A search begun with an event hands its filters to the receptors joined to "search.filters". */
	@Test
	public void searchEventReachesTheFilterSignal() throws Exception {
		MIABaseComponentContainer container = MIABaseComponentContainer.newInstance();
		container.setContextManager(new ContextManager());
		MIASearchComponent search = searchIn(container, "{datasource_filter_param_name: 'q'}");
		search.makeJunctionable(search);
		List<Object> filters = new ArrayList<>();
		search.getSignalExplById("search.filters").addReceptorExpl(new Receptor.Runtime("set_array", "setArray", "news_list", filters::add));
		search.getReceptorExplById("search.begin_with_event").getImpl().call(new JSONObject().put("q", "harbour"));
		assertEquals("[{\"q\":\"harbour\"}]", filters.toString());
	}

	/** A search whose settings name no default filters answers its data source's request for filters. */
	@Test
	public void searchWithoutDefaultFiltersAnswersItsDataSource() throws Exception {
		MIABaseComponentContainer container = MIABaseComponentContainer.newInstance();
		MIASearchComponent search = searchIn(container, "{datasource_uid: 'news_ds', datasource_filter_param_name: 'q'}");
		List<?> filters = (List<?>) container.getDispatcher().dispatchMessageToAllTargeting("news_ds", new MessageModel(null, null, "getFilters"));
		assertTrue(filters + "", filters.size() == 1 && ((JSONObject) filters.get(0)).has("q"));
	}

	/** A search whose filter was set and then cleared answers its data source with its default filters again. */
	@Test
	public void clearedSearchAnswersWithItsDefaultFilters() throws Exception {
		MIABaseComponentContainer container = MIABaseComponentContainer.newInstance();
		MIASearchComponent search = searchIn(container, "{datasource_uid: 'news_ds', datasource_filter_param_name: 'q', default_filters: {q: 'harbour'}}");
		container.getDispatcher().dispatchMessage("news_search", new MessageModel(new JSONObject().put("q", "market"), "dontRequestData", "setFilter"));
		container.getDispatcher().dispatchMessage("news_search", new MessageModel(null, null, "clearFilters"));
		List<?> filters = (List<?>) container.getDispatcher().dispatchMessageToAllTargeting("news_ds", new MessageModel(null, null, "getFilters"));
		assertEquals("[{\"q\":\"harbour\"}]", filters.toString());
	}

	/**
	 * An expression that stops after its source ("$mia.res", with no type part) comes back as it
	 * was given; a context one is looked up whole, and no such key gives "null".
	 */
	@Test
	public void squidExpressionWithoutItsLastPartComesBackAsGiven() {
		for (String exp : new String[] {"$mia.res", "$mia.app_settings", "$mia.location", "$mia.loyalty"})
			assertEquals(exp, MIASquid.get(RuntimeEnvironment.getApplication(), exp));
		assertEquals("null", MIASquid.getContext(new HashMap<String, Object>(), "$mia.context"));
	}

	/**
	 * A context key that the screen holds under the container's instance id (as a pager stores the
	 * values of its pages) is found for the container.
	 */
	@Test
	public void contextKeyUnderTheContainersInstanceIdIsFound() {
		FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class, new Intent().putExtra("title_news2", "Harbour reopens")).create().get();
		MIABaseComponentContainer page = MIABaseComponentContainer.newInstance();
		page.setInstance_id("news2");
		page.setContextManager(new ContextManager());
		screen.getSupportFragmentManager().beginTransaction().add(page, "news2").commitNow();
		assertEquals("Harbour reopens", MIASquid.getContext(page, "$mia.context.title"));
	}

	/** A struct cleaned and then added to emits the new items alone. */
	@Test
	public void structCleanedTakesNewItems() throws Exception {
		MIABaseComponentContainer container = MIABaseComponentContainer.newInstance();
		MIAStruct struct = new MIAStruct();
		struct.setComponent(new JSONObject("{uid: 'picked', name: 'mia.struct', args: {}}"));
		struct.setMiaBaseComponentContainer(container);
		struct.makeJunctionable(struct);
		List<Object> arrays = new ArrayList<>();
		struct.getSignalExplById("array").addReceptorExpl(new Receptor.Runtime("set_array", "setArray", "news_list", arrays::add));
		struct.getReceptorExplById("set_array").getImpl().call(new JSONArray("['harbour']"));
		struct.getReceptorExplById("clean").getImpl().call(null);
		struct.getReceptorExplById("add_to_array").getImpl().call("market");
		struct.getReceptorExplById("add_emit_array").getImpl().call("festival");
		assertEquals("[[\"market\",\"festival\"]]", arrays.toString());
	}

	/** A search field (either template) that resumes empty resets the query of the search it targets. */
	@Test
	public void searchFieldResumedEmptyResetsTheQuery() throws Exception {
		for (String template : new String[] {"mia.ui.search_view", "mia.ui.search_view_tmpl1"}) {
			MIABaseComponentContainer container = MIABaseComponentContainer.newInstance();
			MIASearchComponent search = searchIn(container, "{datasource_uid: 'news_ds', datasource_filter_param_name: 'q', default_filters: {q: 'harbour'}}");
			UIActions ignored = new UIActions() {
				public boolean uiOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) { return false; }
				public void uiOnClicked(View view) {}
				public void fireEvent(String signal, Object signal_params) {}
			};
			UIControl field = UIMapper.instantiateUIControl(RuntimeEnvironment.getApplication(), new JSONObject("{uid: 'news_search_field', target_uid: 'news_search'}"),
					ignored, template, "q", new JSONObject(), container.getDispatcher());
			field.getView();
			field.onResume();
			List<?> filters = (List<?>) container.getDispatcher().dispatchMessageToAllTargeting("news_ds", new MessageModel(null, null, "getFilters"));
			assertEquals(template, "[{\"q\":\"\"}]", filters.toString());
		}
	}

	/** Data sent to a container that has resumed reaches its received_data signal once. */
	@Test
	public void dataSentToAResumedContainerIsReceivedOnce() throws Exception {
		MIAContainerResumeComponent resume = new MIAContainerResumeComponent();
		resume.setContext(RuntimeEnvironment.getApplication());
		resume.setComponent(new JSONObject("{uid: 'container', name: 'container'}"));
		resume.setMiaBaseComponentContainer(MIABaseComponentContainer.newInstance());
		resume.makeJunctionable(resume);
		resume.onResume();
		List<Object> received = new ArrayList<>();
		resume.getSignalExplById("container.received_data").addReceptorExpl(new Receptor.Runtime("set_array", "setArray", "news_list", received::add));
		resume.getReceptorExplById("container.send_data").getImpl().call("harbour");
		assertEquals("[harbour]", received.toString());
	}

	/** A model given new data while its picture is still loading sends the new picture. */
	@Test
	public void modelSetAgainWhileItsPictureLoadsSendsTheNewPicture() throws Exception {
		ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, first);
		Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, second);
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pictures.createContext("/", ex -> {
			ByteArrayOutputStream png = ex.getRequestURI().getPath().equals("/first.png") ? first : second;
			if (png == first) {
				asked.countDown();
				try {
					answer.await(10, TimeUnit.SECONDS); // a slow network
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		pictures.start();
		try {
			String at = "http://127.0.0.1:" + pictures.getAddress().getPort();
			MIAModel model = new MIAModel();
			model.setComponent(new JSONObject("{uid: 'news_model', name: 'mia.model', args: {ports: [{field: 'picture', type: 'image'}]}}"));
			model.setMiaBaseComponentContainer(MIABaseComponentContainer.newInstance());
			model.makeJunctionable(model);
			model.makeJunctionableAtRuntime(model);
			List<Object> sent = new ArrayList<>();
			model.getSignalExplById("picture").addReceptorExpl(new Receptor.Runtime("set_image", "setImage", "news_image", sent::add));
			Receptor.Runtime setEmit = model.getReceptorExplById("r_set_emit");
			setEmit.getImpl().call(new JSONObject().put("picture", at + "/first.png"));
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			setEmit.getImpl().call(new JSONObject().put("picture", at + "/second.png"));
			answer.countDown();
			CountDownLatch loaded = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown); // after both loads
			assertTrue(loaded.await(20, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(sent + "", sent.size() == 1 && sent.get(0) instanceof Bitmap && ((Bitmap) sent.get(0)).getWidth() == 3);
		} finally {
			pictures.stop(0);
		}
	}

	/** A search field (either template) whose properties hide its button with true is built without the button. */
	@Test
	public void searchFieldHidesItsButtonWhenTold() throws Exception {
		for (String template : new String[] {"mia.ui.search_view", "mia.ui.search_view_tmpl1"}) {
			UIControl field = UIMapper.instantiateUIControl(RuntimeEnvironment.getApplication(), new JSONObject("{uid: 'news_search_field', target_uid: 'news_search'}"),
					null, template, "q", new JSONObject("{hides_search_button_on_android: true}"), MIABaseComponentContainer.newInstance().getDispatcher());
			assertEquals(template, View.GONE, field.getView().findViewWithTag("searchButton").getVisibility());
		}
	}

	/** A button acts on a tap, and does nothing while the checkbox that it follows is unchecked. */
	@Test
	public void buttonActsOnlyWhileItsCheckboxIsChecked() throws Exception {
		List<View> taps = new ArrayList<>();
		UIActions actions = new UIActions() {
			public boolean uiOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) { return false; }
			public void uiOnClicked(View view) { taps.add(view); }
			public void fireEvent(String signal, Object signal_params) {}
		};
		UIControl button = UIMapper.instantiateUIControl(RuntimeEnvironment.getApplication(), new JSONObject("{uid: 'redeem', args: {ui_view_properties: {title: 'Redeem'}}}"),
				actions, "mia.ui.button", "redeem", new JSONObject(), MIABaseComponentContainer.newInstance().getDispatcher());
		View tappable = ((ViewGroup) button.getView()).getChildAt(0);
		tappable.performClick();
		button.onMessageRecived("rules", "accept_rules", new MessageModel(null, "false", "onCheckboxSelected"));
		shadowOf(Looper.getMainLooper()).idle();
		tappable.performClick();
		button.onMessageRecived("rules", "accept_rules", new MessageModel(null, "true", "onCheckboxSelected"));
		tappable.performClick();
		assertEquals(2, taps.size());
	}

	/** A picture inside a relative layout styled with a gravity is aligned in its parent by it. */
	@Test
	public void gravityAlignsAPictureInARelativeLayout() throws Exception {
		RelativeLayout parent = new RelativeLayout(RuntimeEnvironment.getApplication());
		ImageView image = new ImageView(parent.getContext());
		parent.addView(image, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		MIAStyler.bindStyle(parent.getContext(), image, new JSONObject("{gravity: 'right'}"));
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) image.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
	}

	/** A cart cell (either template) rebound from an empty product to a named one shows its labels again. */
	@Test
	public void cartCellShowsTheLabelsOfItsNewProduct() {
		for (String template : new String[] {"miaproductcollectioncartcelltmpl0", "miaproductcollectioncartcelltmpl1"}) {
			LinearLayout cell = new LinearLayout(RuntimeEnvironment.getApplication());
			for (int id : new int[] {R.id.title, R.id.subtitle, R.id.priceLabel}) {
				TextView label = new TextView(cell.getContext());
				label.setId(id);
				cell.addView(label);
			}
			OptimusPrime.getInstance().transform(template, cell);
			for (int i = 0; i < 3; i++)
				((TextView) cell.getChildAt(i)).setText("Lake mug");
			OptimusPrime.getInstance().transform(template, cell);
			for (int i = 0; i < 3; i++)
				assertEquals(template, View.VISIBLE, cell.getChildAt(i).getVisibility());
		}
	}

	/** Starts the app, answers the push question and taps the section on the dashboard. */
	private static AppRunner open(String section) throws Exception {
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		app.tap("Yes");
		app.waitFor(DashBoardActivity.class, 6000);
		app.settle(2000);
		app.tap(section);
		app.waitFor(ComponentContainer.class, 4000);
		app.settle(2000);
		return app;
	}

	/** Opens the section again, with the intent as DashBoardActivity.onClickStartActivity builds it. */
	private static void show(AppRunner app) throws Exception {
		Map<String, String> controller = SettingsManager.getInstance().getControllerByNameFromDB("componentcontainer");
		Intent intent = ClassUtils.getController(controller, app.current());
		Utils.copyBundleValue("isDashboardMain", true, intent);
		Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS, JSONParser.getInstance().encode(controller), intent);
		app.show(intent);
	}

	/** A search component of the "news_search" uid with the given args, made in the container as its screen makes it. */
	private static MIASearchComponent searchIn(MIABaseComponentContainer container, String args) throws Exception {
		MIASearchComponent search = new MIASearchComponent();
		search.setComponent(new JSONObject("{uid: 'news_search', name: 'search', args: " + args + "}"));
		search.setMiaBaseComponentContainer(container);
		search.onCreate(null);
		return search;
	}

	private static JSONArray stored() throws Exception {
		return new JSONObject(get("/v2/sendcontactform.php")).getJSONArray("data");
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL("http://api.appbuilder.example" + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Where the text view showing the text is visible on screen; empty when it is not. */
	private static Rect shownAt(View v, String text) {
		Rect r = new Rect();
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getGlobalVisibleRect(r))
			return r;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (!(r = shownAt(((ViewGroup) v).getChildAt(i), text)).isEmpty())
					return r;
		return new Rect();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}
}
