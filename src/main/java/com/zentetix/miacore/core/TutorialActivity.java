/*
 * Shows a tutorial as swipeable pages. onCreate inflates the layout and styles the page indicator
 * from IPConstants.app_settings. It then gets one TutorialFragment per entry of the
 * "tutorial_pages" array in the intent's controller_args JSON and hands them to a
 * FragmentStatePagerAdapter. prepareTutorialFragments also reads "show_pager" into the showPager
 * field, so it has to run before onCreate checks that field. The close button finishes the
 * activity; either the "show_close" boolean extra or a show_close of "1" inside the
 * "controller_for_permissions" extra makes it visible.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Classe che estende {@link FragmentActivity} e permette la visualizzazione a schermo di un tutorial.<br>
 * Costruttore: {@link #TutorialActivity()}<br>
 * <p>
 * Metodi:
 * </p>
 * <p>
 * 1 {@link #onCreate(Bundle)}
 * </p>
 * <p>
 * 2 {@link #prepareTutorialFragments()}
 * </p>
 */
public class TutorialActivity extends FragmentActivity {

	private HackyViewPager viewPager;
	private CirclePageIndicator indicator;
	private ViewPager.SimpleOnPageChangeListener indicatorListener;
	/**
	 * Cleared by prepareTutorialFragments when show_pager is 0; onCreate then hides the indicator.
	 */
	private Boolean showPager = true;
	private ImageButton close;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.tutorial_activity_layout);


		// This color is applied to the indicator background and then replaced a few steps later by
		// indicator_bg_color.
		int viewPager_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("tutorial_pager_view_bg_color"));

		/*Recupero gli oggetti dal layout*/
		this.close = (ImageButton) findViewById(R.id.close);
		this.viewPager = (HackyViewPager) findViewById(R.id.pager);
		this.indicator = (CirclePageIndicator) findViewById(R.id.indicator);


		/*Aggiorno i colori del layout*/
		this.indicator.setBackgroundColor(viewPager_bg_color);

		// Defaults to 1 and is replaced only when the key exists, is non-empty and parses as a
		// float. A malformed value is printed and the default kept.
		float strokeWidth = 1;
		if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {
			String str = IPConstants.getKeySafely("indicator_stroke_width");
			if(StringUtils.isNotEmpty(str))
			try{
				strokeWidth = Float.valueOf(str);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		this.indicator.setStrokeWidth(strokeWidth);
		this.indicator.setBackgroundColor(ColorParser
				.parseColor(IPConstants.app_settings.get("indicator_bg_color")));
		this.indicator.setPageColor(ColorParser
				.parseColor(IPConstants.app_settings.get("indicator_page_color")));
		this.indicator.setFillColor(ColorParser
				.parseColor(IPConstants.app_settings.get("indicator_fill_color")));
		this.indicator.setStrokeColor(ColorParser
				.parseColor(IPConstants.app_settings.get("indicator_stroke_color")));
		float radius = 4;
		if (IPConstants.app_settings.containsKey("indicator_circle_radius")) {
			String radiusStr = IPConstants.getKeySafely("indicator_circle_radius");
			if(StringUtils.isNotEmpty(radiusStr))
			try{
				radius = Float.valueOf(radiusStr);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		// The radius setting is in dp and is multiplied by screen density, so the default 4 on a
		// density-2 screen gives 8 px.
		this.indicator.setRadius(getResources().getDisplayMetrics().density*radius);
		
		indicatorListener = new ViewPager.SimpleOnPageChangeListener();
		// Recupero le immagini dei bottoni.
		ImageManager im = new ImageManager(this);
		Bitmap close_bitmap = im.getImageF("app_std_tutorial_close_button_image_workout");
		this.close.setImageBitmap(close_bitmap);

		this.close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		/*Recupero i fragments con le varie paginate del tutorial*/
		ArrayList<Fragment> tut = prepareTutorialFragments();

		// The adapter keeps the list as given, so pages appear in the order of the tutorial_pages
		// array.
		TutorialFragmentAdapter adapter = new TutorialFragmentAdapter(getSupportFragmentManager(), tut);
		this.viewPager.setAdapter(adapter);

		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicatorListener.onPageSelected(position);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				indicatorListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				indicatorListener.onPageScrollStateChanged(state);
				
			}
		});
		this.indicator.setViewPager(this.viewPager);
		// showPager is only settled once prepareTutorialFragments has run above.
		if(!showPager) 
			this.indicator.setVisibility(View.GONE);

		// The show_close extra and the nested JSON flag below can each reveal the button; neither
		// one hides it.
		if(this.getIntent().getBooleanExtra("show_close", false)){
			this.close.setVisibility(View.VISIBLE);
		}

		/*VERIFICO SE C'è UN MODO PER RENDERE VISIBILE IL BOTTONE IN MODO DINAMICO*/
		Object controllerForPermissionsObject = Utils.getBundleValue(
				getIntent(), "controller_for_permissions");
		String controllerForPermissionsString = null;
		if (controllerForPermissionsObject != null){
			controllerForPermissionsString = controllerForPermissionsObject.toString();
		}

		try {
			// optString returns "" for a missing key, so when controller_args is absent new
			// JSONObject("") throws. The catch below then leaves the button as it is.
			JSONObject controllerForPermissionsJSONObject = controllerForPermissionsString != null ?
					new JSONObject(controllerForPermissionsString) : new JSONObject();
			String controllerArgsString = controllerForPermissionsJSONObject.optString("controller_args");
			JSONObject controllerArgsJSONObject = controllerArgsString != null ?
					new JSONObject(controllerArgsString) : new JSONObject();
			String showClose = controllerArgsJSONObject.optString("show_close");

			// Matched as the string "1", ignoring case; a JSON number 1 also passes because
			// optString turns it into "1".
			if(showClose != null && showClose.equalsIgnoreCase("1")){
				this.close.setVisibility(View.VISIBLE);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		
		// super.onCreate runs last, after the content view, indicator and adapter are set up.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Prepara i fragment interni del view pager con i dati di questa attività<br>
	 * In particolare ritorna i fragment con i tutorial già popolati.
	 */
	private ArrayList<Fragment> prepareTutorialFragments() {
		// With no extras, getExtras() is null and the swallowed exception leaves controller_args
		// as "". With extras that lack the key, getString gives null instead.
		ArrayList<Fragment> tutorials = new ArrayList<Fragment>();
		String controller_args = "";
		try{
			controller_args = getIntent().getExtras().getString("controller_args");
		}catch(Exception e){}
		// Recupero l'array di mappe dal controller corrente
		HashMap<String, Object> controller_args_map = (HashMap<String, Object>) JSONParser
				.getInstance().parse(controller_args, HashMap.class);
		// Each page is read as a LinkedTreeMap with text, subtitle, image and type entries; a
		// value that is not a list adds no pages.
		Object tutorial_pages_o = controller_args_map.get("tutorial_pages");
		if (tutorial_pages_o instanceof ArrayList<?>) {
			ArrayList<LinkedTreeMap> tutorial_pages = (ArrayList<LinkedTreeMap>) tutorial_pages_o;
			if (tutorial_pages != null && tutorial_pages.size() > 0) {
				for (LinkedTreeMap page : tutorial_pages) {
					String text = Utils.parseObjectToString(page.get("text"));
					String subtitle = Utils.parseObjectToString(page.get("subtitle"));
					String image = Utils.parseObjectToString(page.get("image"));
					String type = Utils.parseObjectToString(page.get("type"));
					TutorialFragment fragment = new TutorialFragment();
					fragment.setTutorial_type(type);
					fragment.setText_s(text);
					fragment.setSubtitle_s(subtitle);
					fragment.setImage_s(image);
					tutorials.add(fragment);
				}
			}
		}
		// Only a Double is checked: 0 hides the indicator, while any other number, a string "0" or
		// a missing key leaves it shown.
		Object object = controller_args_map.get("show_pager");
		if(object instanceof Double){
			Double pager = (Double)object;
			if(pager == 0){
				showPager = false;
			}
		}
		return tutorials;
	}

	/**
	 * Adapter che lavora con <i>TutorialFragment</i> come contenuto
	 *
	 */
	public class TutorialFragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * The constructor replaces this empty list with the caller's list, held by reference and
		 * not copied.
		 */
		private ArrayList<Fragment> tutorials = new ArrayList<Fragment>();

		public TutorialFragmentAdapter(FragmentManager fm, ArrayList<Fragment> tutorials) {
			super(fm);
			this.tutorials = tutorials;
		}

		@Override
		public Fragment getItem(int position) {
			// Hands back the fragment stored at that position rather than a new one.
			return this.tutorials.get(position);
		}

		@Override
		public int getCount() {
			// A null list, which setTutorials allows, reports zero pages.
			return this.tutorials == null ? 0 : this.tutorials.size();
		}

		public ArrayList<Fragment> getTutorials() {
			return tutorials;
		}

		public void setTutorials(ArrayList<Fragment> tutorials) {
			this.tutorials = tutorials;
		}
	}
}
