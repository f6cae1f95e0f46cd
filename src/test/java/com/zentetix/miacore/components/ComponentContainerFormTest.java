package com.zentetix.miacore.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentetix.miacore.core.ClassUtils;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import start.AppRunner;

/**
 * The sample section "News and contact" (controller componentcontainer, stand-in settings inst_14),
 * opened as the dashboard opens a section: its list shows the news of its data source, and its
 * form is sent only with the required field filled.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentContainerFormTest {

	@Test
	public void newsListAndContactForm() throws Exception {
		BackendServer.start();
		try {
			AppRunner app = new AppRunner();
			app.launch();
			app.tap("Yes");
			Activity dash = app.waitFor(DashBoardActivity.class, 10000);
			// the intent as DashBoardActivity.onClickStartActivity builds it
			Map<String, String> controller = SettingsManager.getInstance().getControllerByNameFromDB("componentcontainer");
			Intent intent = ClassUtils.getController(controller, dash);
			Utils.copyBundleValue("isDashboardMain", true, intent);
			Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS, JSONParser.getInstance().encode(controller), intent);
			app.show(intent);
			app.settle(3000);
			assertTrue(app.current() instanceof ComponentContainer);

			List<String> texts = app.texts();
			JSONArray news = new JSONObject(get("/v2/getnews.php")).getJSONArray("data");
			assertTrue(news.length() > 0);
			for (int i = 0; i < news.length(); i++)
				assertTrue(texts + "", texts.contains(news.getJSONObject(i).getString("title")));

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
		} finally {
			BackendServer.stop();
		}
	}

	private static JSONArray stored() throws Exception {
		return new JSONObject(get("/v2/sendcontactform.php")).getJSONArray("data");
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL("http://api.appbuilder.example" + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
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
