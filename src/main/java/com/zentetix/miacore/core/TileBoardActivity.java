/*
 * Builds a home board of square tiles, each a third of the display width, below a header with a
 * logo and the user's details. onCreate sizes the header, wires the logo and user taps, reads tile
 * configuration and styles from JSON assets, and starts a download of tile data. onResume
 * downloads again once the activity has been created. The download callback stores the response,
 * fills the header from its "user" entry, and calls fetchTiles. fetchTiles makes one empty cell
 * per configured tile and, after layout, places a TileItem fragment in each cell. A tap on a cell
 * runs the action in that cell's configuration.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Actividad tileboard
 */

public class TileBoardActivity extends FragmentActivity implements HttpBackgroundThread.OnDownloadListener {

	private GridView gridView;
	private TileGridBoardAdapter adapter;
	private FragmentManager fragmentManager;
	private ArrayList<View> views;
	/**
	 * Side of each tile in pixels: the display width divided by 3 with integer division, so a 1080
	 * px screen gives 360.
	 */
	private int tile_size;
	private ImageView background;
	private HttpBackgroundThread thread;
	private RoundedImageView userImage;
	/**
	 * Last downloaded response, keyed by the names in each tile's "data" entry; it also holds the
	 * "user" entry that setHeader reads.
	 */
	private HashMap<String, Object> tiles_data = new HashMap<String, Object>(0);
	/**
	 * Parsed from the configuration asset; its "tiles" list sets the order and number of cells.
	 */
	private HashMap<String, Object> tiles_configuration = new HashMap<String, Object>(0);
	@SuppressWarnings("rawtypes")
	private ArrayList<LinkedTreeMap> styles = new ArrayList<LinkedTreeMap>();
	private RelativeLayout userContainer;
	/**
	 * True once onCreate has run. onResume follows onCreate and calls getData again, but the
	 * thread guard stops a second request while the first is still in flight.
	 */
	private boolean created = false;
	/**
	 * While true, fetchTiles builds nothing, so a response that arrives during a pause is dropped
	 * from view until onResume downloads again.
	 */
	private boolean paused = false;
    private TextView label2,label3,label4;
    private View    verticalDivider;

	protected void onResume() {
		super.onResume();
		paused = false;

		if (created) {
			getData();
		}
	};

	protected void onPause() {
		paused = true;
		super.onPause();
	};
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tile_board_layout);
		background=(ImageView)findViewById(R.id.background);
		Bitmap background_btmp;
		// Decoding the full background can run out of memory; the retry decodes with inSampleSize
		// 2, which halves width and height and keeps a quarter of the pixels.
		try{
			background_btmp=BitmapFactory.decodeResource(getResources(), R.drawable.expo_tileboard_background);
		}catch(OutOfMemoryError e){
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize=2;
			background_btmp=BitmapFactory.decodeResource(getResources(), R.drawable.expo_tileboard_background,options);
		}
		
		background.setImageBitmap(background_btmp);
		verticalDivider = findViewById(R.id.verticalDivider);
		userContainer = (RelativeLayout) findViewById(R.id.userImageContainer);
		tile_size = Utils.getDisplayWidth(this) / 3;
		// Se calcula el tamaño del borde
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
		layoutParams.height = tile_size;
		header.setLayoutParams(layoutParams);

		RelativeLayout logoContainer = (RelativeLayout) findViewById(R.id.logoContainer);
		RelativeLayout.LayoutParams layoutParamsLogoC = (RelativeLayout.LayoutParams) logoContainer.getLayoutParams();
		// The logo box is a square of one tile less the padding; on a 1080 px screen at density 3
		// that is 360 - 30 = 330 px.
		layoutParamsLogoC.height = tile_size - padding;
		layoutParamsLogoC.width = tile_size - padding;
		logoContainer.setLayoutParams(layoutParamsLogoC);
		// The logo's action is built in code, not read from the configuration. It is a
		// "ShowController" action opening "ServicesListActivity" as a child with instance id
		// "102", in the same map shape that tile actions use.
		final LinkedTreeMap<String, Object> action = new LinkedTreeMap<String, Object>();
		action.put("class", "ShowController");
		LinkedTreeMap<String, Object> args = new LinkedTreeMap<String, Object>();
		LinkedTreeMap<String, Object> controller_args = new LinkedTreeMap<String, Object>();
		controller_args.put("isChild", true);
		args.put("controller_class", "ServicesListActivity");
		args.put("instance_id", "102");
		args.put("controller_args", controller_args);
		action.put("args", args);

		// Para el logo hay una acción de click.

		logoContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MIAActionsManager.executeAction(TileBoardActivity.this, new JSONObject(action), null, null);
			}
		});
		
		RelativeLayout user_container = (RelativeLayout) findViewById(R.id.userContainer);
		ViewGroup.LayoutParams layoutParams_userC = user_container.getLayoutParams();
		// Only the height is set; the width stays as the layout declares it.
		layoutParams_userC.height = tile_size - padding;

		user_container.setLayoutParams(layoutParams_userC);
		user_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent accountIntent = new Intent(TileBoardActivity.this, AccountActivity.class);
				accountIntent.putExtra("title", getString(R.string.village));
				startActivity(accountIntent);
			}
		});
		userImage = (RoundedImageView) findViewById(R.id.userImage);
		TextView label1 = (TextView) findViewById(R.id.label1);
		label2 = (TextView) findViewById(R.id.label2);
		label3 = (TextView) findViewById(R.id.label3);
		label4 = (TextView) findViewById(R.id.label4);
		label1.setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Light"));
		label2.setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Light"));
		label3.setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Light"));
		label4.setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Bold"));
		label1.setText(getString(R.string.hello));
		// Obtengo el FragmentManager (API compatibility)
		fragmentManager = getSupportFragmentManager();
		// Se obtiene refencia al gridview.
		gridView = (GridView) findViewById(R.id.gridview);
		// Se carga un listener de click para cada celda del grid.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid hands back the cell view, whose tag holds the tile configuration set in
				// fetchTiles. A cell with no map under "action" does nothing.
				Object tile_conf = view.getTag(R.id.tile_conf);
				if (tile_conf instanceof LinkedTreeMap) {
					LinkedTreeMap<String, Object> conf = (LinkedTreeMap<String, Object>) tile_conf;
					if (conf != null && conf.size() > 0) {
						Object action_o = conf.get("action");
						if (action_o instanceof LinkedTreeMap) {
							LinkedTreeMap<String, Object> action = (LinkedTreeMap<String, Object>) action_o;
							MIAActionsManager.executeAction(TileBoardActivity.this, new JSONObject(action), null, null);
						}
					}

				}
			}
		});
		// Se obtiene la configuración inicial del tileboard
		try {
			// If an asset is missing or fails to parse, the exception is printed and the field
			// keeps its empty starting value.
			InputStream conf_is = getAssets().open("tile_board_configuration.json");
			tiles_configuration = (HashMap<String, Object>) JSONParser.getInstance().parse(conf_is, HashMap.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Se obtienen los estilos del tileboard
		try {
			InputStream styles_is = getAssets().open("tile_board_styles.json");
			styles = (ArrayList<LinkedTreeMap>) JSONParser.getInstance().parse(styles_is, ArrayList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Se descargan los datos de los tiles (si hay conexión).
		getData();
		created = true;
	};

	/**
	 * The thread field acts as an in-flight guard: a new request starts only when it is null, and
	 * it is cleared when the request completes or fails.
	 */
	private void getData() {
		if (thread == null) {
			// The tiles URL is built from the user id string resource, the session token and the
			// current locale's language code.
			String url = UrlsFactory.getTilesUrl(getResources().getString(R.string.user_id), SessionProvider.getSessionToken(this),
					LocaleUtils.getInstance().getLocale(this).getLanguage());
			thread = new HttpBackgroundThread(this, url, this);
			thread.setReq_mode("GET");
			thread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
			// The response is parsed into a HashMap, which is the type onJSONDownloadListener
			// checks for.
			thread.setCls(HashMap.class);
			thread.execute();
		}
	}

	/**
	 * Synchronized because it runs from the download callback. It does nothing while paused or
	 * before non-empty data has arrived. The views list is reused and cleared, so cells from an
	 * earlier response are dropped before new ones are added.
	 */
	private synchronized void fetchTiles() {
		if (!paused && tiles_data != null && tiles_data.size() > 0) {
			if (views != null && views.size() > 0) {
				views.clear();
			} else {
				views = new ArrayList<View>(tiles_data.size());
			}
			@SuppressWarnings("unchecked")
			ArrayList<LinkedTreeMap<String, Object>> tilesArr = (ArrayList<LinkedTreeMap<String, Object>>) tiles_configuration.get("tiles");
			// Se hace un iteración de los id de los tiles para asociar los
			// datos
			int tileId = 1;
			if (tilesArr != null && tilesArr.size() > 0) {
				for (LinkedTreeMap<String, Object> tile : tilesArr) {
					String data_key = (String) tile.get("data");
					@SuppressWarnings("unchecked")
					LinkedTreeMap<String, Object> tile_data = (LinkedTreeMap<String, Object>) tiles_data.get(data_key);
					LinearLayout tile_container = new LinearLayout(this);
					tile_container.setBackgroundColor(Color.TRANSPARENT);
					tile_container.setGravity(Gravity.CENTER);
					// AbsListView params are used because each cell is a direct child of the
					// GridView.
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(tile_size, tile_size);
					tile_container.setLayoutParams(params);
					tile_container.setId(tileId * 1000);
					tile_container.setTag(R.id.tile_data, tile_data);
					tile_container.setTag(R.id.tile_conf, tile);
					views.add(tile_container);
					tileId++;

				}
			}
			adapter = null;
			adapter = new TileGridBoardAdapter(views);
			// Adapter and fragment work is posted to the UI thread because this can be called from
			// the download callback. The cells are the fragments' containers, so the fragments
			// are placed once the grid has laid them out.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					gridView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							// The listener removes itself first, so later layouts don't place the
							// fragments again.
							gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							int viewsCount = views.size();
							for (int i = 0; i < viewsCount; i++) {
								View viewByPosition = views.get(i);
								@SuppressWarnings("unchecked")
								LinkedTreeMap<String, Object> tile = (LinkedTreeMap<String, Object>) viewByPosition.getTag(R.id.tile_conf);
								@SuppressWarnings("unchecked")
								LinkedTreeMap<String, Object> tile_data = (LinkedTreeMap<String, Object>) viewByPosition.getTag(R.id.tile_data);
								// The style is looked up by the tile's "data" key, while TileItem
								// matches style rules by the tile's "id".
								LinkedTreeMap<String, Object> style = getStyle(styles, (String) tile.get("data"));
								TileItem tileFragment = new TileItem(tile, tile_data, style);
								// replace swaps out any fragment already in the cell, so a new
								// response rebuilds each tile. commitAllowingStateLoss lets the
								// commit go through even after the activity's state has been
								// saved.
								fragmentManager.beginTransaction().replace(viewByPosition.getId(), tileFragment).commitAllowingStateLoss();
							}
						}
					});
				}
			});
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private LinkedTreeMap<String, Object> getStyle(ArrayList<LinkedTreeMap> styles, String name) {
		LinkedTreeMap<String, Object> ret = new LinkedTreeMap<String, Object>();
		if (styles != null && styles.size() > 0 && name != null) {
			for (LinkedTreeMap style : styles) {
				ArrayList<LinkedTreeMap> items = (ArrayList<LinkedTreeMap>) style.get("items");
				if (items != null && items.size() > 0) {
					for (LinkedTreeMap map : items) {
						String id = (String) map.get("id");
						if (id.compareToIgnoreCase(name) == 0) {
							ret = style;
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("rawtypes")
	private void setHeader(final LinkedTreeMap user) {
		// Posted to the UI thread because the download callback calls it. A null user leaves the
		// header as it was.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (user == null) {
					return;
				}
				String picture = (String) user.get("picture");
				String name = (String) user.get("name");
				String activation_days_count = "";
				Object adc = user.get("activation_days_count");
				if (adc instanceof Double) {
					// A numeric day count arrives as a Double, such as 12.0, and is turned into
					// text by Utils.parseFloatString; any other type leaves the label empty.
					activation_days_count = Utils.parseFloatString(String.valueOf((Double) adc));
				}
				String activation_days_label = (String) user.get("activation_days_label");
				activation_days_label = Utils.parseFloatString(activation_days_label);
				if (picture != null) {
					// Each backslash in the picture URL becomes a space and the ends are trimmed
					// before the image loads.
					picture = picture.replaceAll("\\\\", " ").trim();
					userImage.loadImage(picture,false);
				}
				// The user box and divider are shown only if the image view already has a drawable
				// when this runs; nothing here hides them again.
				if (userImage.getDrawable() != null) {
					userContainer.setVisibility(View.VISIBLE);
					verticalDivider.setVisibility(View.VISIBLE);
				};
				label2.setText(name);
				label4.setText(activation_days_count);
				label3.setText(activation_days_label);
			};
		});
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls, String url, String tag) {
		// Cleared on every response so any later getData call can start a new request.
		thread = null;
		Object json = JSONParser.getInstance().parse(responseObject.getInputStream(), cls);
		// A response that isn't a HashMap leaves the old data and board unchanged.
		if (json instanceof HashMap) {
			tiles_data = (HashMap<String, Object>) json;
			setHeader((LinkedTreeMap<String, Object>)tiles_data.get("user"));
			try {
				// Errors while building the board are printed, not thrown, so the callback still
				// returns normally.
				fetchTiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> cls, String url, String tag) {
	}

	@Override
	public void onError(ResponseObject responseObject, Class<?> cls, String url) {
		// Only clears the guard: the board keeps its previous tiles, and the next onResume
		// requests again.
		thread = null;
	}

}
