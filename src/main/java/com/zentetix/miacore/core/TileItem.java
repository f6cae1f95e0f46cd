/*
 * Fragment that draws one tile from three maps: its configuration, its part of the downloaded
 * data, and its style group. The full constructor stores them and also encodes them as JSON into
 * the arguments. When the system makes the fragment anew through the empty constructor,
 * onCreateView decodes them back. getView inflates the layout named by the configuration's
 * "template" and sizes it to a third of the display width less 10 dp. It then fills tagged child
 * views from "bindings" and applies the style rules for the tile's id.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TileItem extends Fragment {

	/**
	 * Empty until the constructor or a restore sets it; onCreateView takes an empty configuration
	 * to mean the tile must restore from its arguments.
	 */
	private LinkedTreeMap<String, Object> tileConfiguration = new LinkedTreeMap<String, Object>();
	private LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
	private HashMap<String, Object> style = new HashMap<String, Object>();

	/** The fragment manager makes a tile anew with this one (after process death or a state restore). */
	public TileItem() {
		super();
	}

	/**
	 * Keeps the tile's configuration, data and style (as JSON) in its arguments, which a tile made
	 * anew gets back.
	 */
	public TileItem(LinkedTreeMap<String, Object> tileConfiguration, LinkedTreeMap<String, Object> data, LinkedTreeMap<String, Object> style) {
		this.tileConfiguration = tileConfiguration;
		this.data = data;
		this.style = Utils.parseLinkedTreeMapToHashMap(style);
		Bundle args = new Bundle();
		args.putString("tileConfiguration", JSONParser.getInstance().encode(tileConfiguration));
		args.putString("data", JSONParser.getInstance().encode(data));
		args.putString("style", JSONParser.getInstance().encode(style));
		setArguments(args);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A tile that the system made anew has only its arguments.
		if (tileConfiguration.isEmpty()) {
			tileConfiguration = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getArguments().getString("tileConfiguration"), LinkedTreeMap.class);
			data = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getArguments().getString("data"), LinkedTreeMap.class);
			style = Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getArguments().getString("style"), LinkedTreeMap.class));
		}
		return getView(inflater, container);
	}

	@SuppressWarnings("rawtypes")
	public void bindStyle(View view, String id) {

		@SuppressWarnings("unchecked")
		ArrayList<LinkedTreeMap> items = (ArrayList<LinkedTreeMap>) style.get("items");

		if (items != null && items.size() > 0) {
			for (LinkedTreeMap item : items) {
				String style_id = (String) item.get("id");
				if (style_id != null && style_id.compareTo(id) == 0) {
					@SuppressWarnings("unchecked")
					LinkedTreeMap<String, Object> rule = (LinkedTreeMap<String, Object>) item.get("rules");
					if (rule != null && rule.entrySet() != null && rule.entrySet().size() > 0) {
						for (Iterator<Map.Entry<String, Object>> iterator = rule.entrySet().iterator(); iterator.hasNext();) {
							Map.Entry<String, Object> next = iterator.next();
							String tag = next.getKey();
							@SuppressWarnings("unchecked")
							LinkedTreeMap<String, Object> value = (LinkedTreeMap<String, Object>) next.getValue();
							if (tag != null && tag.compareToIgnoreCase("#") == 0) {
								MIAStyler.bindStyle(getActivity(), view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));
							} else {
								View view_child = view.findViewWithTag(tag);
								MIAStyler.bindStyle(getActivity(), view_child, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));
							}
								
							}
					}
				}
			}
		}
	}

	private View getView(LayoutInflater inflater, ViewGroup container) {
		View view = null;
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
		// On a 1080 px screen at density 3, this gives 360 - 30 = 330 px.
		int tile_size = Utils.getDisplayWidth(getActivity()) / 3 - padding;
		String template_name = (String) tileConfiguration.get("template");
		String id = (String) tileConfiguration.get("id");
		// The layout is looked up by name at run time. An unknown name gives id 0, the inflate
		// then fails, the exception is caught, and null is returned.
		int template_id = getResources().getIdentifier(template_name, "layout", getActivity().getPackageName());
		try {
			view = inflater.inflate(template_id, container, false);
			// Inflating with the board's LinearLayout cell as parent gives LinearLayout params,
			// which this cast relies on.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			params.width = tile_size;
			params.height = tile_size;
			view.setLayoutParams(params);
			bindData(view);
			// Style runs after data, so style rules act on views already filled.
			bindStyle(view, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void bindData(View view) {
		// Each binding holds a "descriptor" list. Each descriptor reads a "field" from data and
		// writes it to the child tagged "target", in the way its "type" names.
		ArrayList<LinkedTreeMap<String, Object>> bindings = (ArrayList<LinkedTreeMap<String, Object>>) tileConfiguration.get("bindings");
		if (bindings != null && bindings.size() > 0) {
			for (LinkedTreeMap<String, Object> map : bindings) {
				ArrayList<LinkedTreeMap<String, Object>> descriptors = (ArrayList<LinkedTreeMap<String, Object>>) map.get("descriptor");
				if (descriptors != null && descriptors.size() > 0) {
					for (LinkedTreeMap<String, Object> descriptor : descriptors) {
						String field = (String) descriptor.get("field");
						String target = (String) descriptor.get("target");
						String type = (String) descriptor.get("type");
						String val = "";
						Object val_o = data == null ? null : data.get(field);
						// A field that MIASquid recognises is read from MIASquid instead of data.
						// A dotted field such as "weather.temp" reads "temp" from the map under
						// "weather". Anything else is a plain key.
						if (MIASquid.isSquid(field)) {
							val_o = MIASquid.get(getActivity(), field);
						} else if (isValDotNotation(field)) {
							String[] split = field.split("\\.");
							Object rootVal = data == null ? null : data.get(split[0]);
							val_o = getValDotNotation(rootVal, field);
						}
						if (val_o instanceof String) {
							val = (String) val_o;
						}
						// Numbers are rounded to whole numbers, so 21.6 becomes "22"; other types
						// leave val empty.
						if (val_o instanceof Double) {
							val = String.valueOf(Math.round((Double) val_o));
						}
						if (val_o instanceof Integer) {
							val = String.valueOf((Integer) val_o);
						}
						if (val_o instanceof Float) {
							val = String.valueOf(Math.round((Float) val_o));
						}
						View childView = view.findViewWithTag(target);
						if (childView != null) {
							if (type.compareToIgnoreCase("image") == 0 && childView instanceof ImageView) {
								// For images, the text before the first dot, when there is one,
								// names the drawable: "sunny.png" gives "sunny".
								String[] split = val.split("\\.");
								int res_id = getDrawableRes(split.length > 1 ? split[0] : val);
								// An unknown name gives 0, and a failed lookup gives -1, so both
								// skip the image.
								if (res_id > 0) {
									((ImageView) childView).setImageResource(res_id);
								}
							}
							if (type.compareToIgnoreCase("string") == 0 && childView instanceof TextView) {
								((TextView) childView).setText(val);

							}
							// Writes the text with each backslash-u sequence replaced by "0x".
							if (type.compareToIgnoreCase("temp") == 0 && childView instanceof TextView) {
								((TextView) childView).setText(val.replaceAll("\\\\u", "0x"));
							}
						}
					}
				}
			}
		}
	}

	private boolean isValDotNotation(String field) {
		return (field.contains(".")) ? true : false;
	}

	@SuppressWarnings("unchecked")
	private String getValDotNotation(Object val, String field) {
		String ret = "";
		String[] split = field.split("\\.");
		if (split.length == 2 && val instanceof LinkedTreeMap) {
			LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) val;
			Object value = map.get(split[1]);
			if (value instanceof String) {
				ret = (String) value;
			} else if (value instanceof Double) {
				ret = String.valueOf(Math.round((Double) value));
			}
		}

		return ret;
	}

	private int getDrawableRes(String res_name) {
		int res = -1;
		try {
			// If the lookup throws, res stays -1.
			res = getResources().getIdentifier(res_name, "drawable", getActivity().getPackageName());
		} catch (Exception e) {

		}
		return res;
	}

}
