/*
 * Shows a full-screen placeholder over the host container passed to onCreateView, built from the
 * component's "args" JSON: an optional background image, a large icon-font glyph and a localized
 * message. The host container starts GONE. The receptor methods, or data-source events arriving in
 * onMessageReceived, switch it between VISIBLE and GONE: "nodata", "errorCodeReceived" and empty
 * "dataChanged" payloads show it, and "data" hides it. Registering with the dispatcher under
 * data_source_uid in onCreateView is what lets those events arrive. Tapping the centred glyph and
 * message asks the data source for data again and then fires the onReload signal.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisLinearLayout;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each receptor pairs an incoming name with one of the private methods below, and all three of
 * them only change the host container's visibility.
 */
@Receptors(
	{
		// reception definitions
		@Receptor({"r_show", "uiNoDataViewShow"}),
		@Receptor({"r_dismiss", "uiNoDataViewDismiss"}),
		@Receptor({"r_show_from_array_data", "showFromArrayData"})
	}
)
@Signals(
	{
		// Fired by refreshController after the data request has been dispatched.
		@Signal({"s_reload", "onReload"}),
	}
)
public class MIANoDataViewComponent extends MIABaseComponent {	
	
	// Host container received in onCreateView; show and dismiss toggle it, not the returned view,
	// so both need onCreateView to have run first.
	private ViewGroup vcontainer = null;
	// Root view returned by onCreateView; onComponentsReady sets its top padding.
	private LinearLayout container;

	// Stays null when args is missing, because the read throws and is caught; it is an empty
	// string when args lacks the key, since optString returns one. The same value addresses
	// registration and refresh requests.
	private String data_source_uid = null;
	
	@Override
	public boolean hasUI() {
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vcontainer, Bundle savedInstanceState) {
		this.vcontainer = vcontainer;

		/* data source args (data_source_uid) */
		try {
			data_source_uid = getComponent().optJSONObject("args").optString("data_source_uid");
		} catch(Exception e) {
			/* leave it null */
			data_source_uid = null;
		}

		/* register component (to be able to receive messages from datasource */
		try {
			// A failure here is only logged and the view is still built.
			getMiaBaseComponentContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), data_source_uid, this);

		} catch(Exception e) {
			e.printStackTrace();
		}
		/* end of register component (to be able to receive messages from datasource */

		container = new LinearLayout(getActivity());
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		/*
		 * Set the layout orientation to VERTICAL
		 */
		container.setOrientation(LinearLayout.VERTICAL);
		
		/*
		 * Add the touch-intercepting layout
		 */
		CantTouchThisLinearLayout linearLayout = new CantTouchThisLinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		// Touches on this layer are only logged at debug level.
		linearLayout.setOnTouchThisListener(new CantTouchThisListener() {
			@Override
			public void onTouchThis() {
				Logger.onChannel(Channel.DEBUG, "# touched this layout! you can't touch!");				
			}
		});
		container.addView(linearLayout);

        RelativeLayout inner = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams inner_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        inner.setLayoutParams(inner_layout_params);
        inner.setGravity(Gravity.CENTER);
        inner.setBackgroundColor(Color.WHITE);

        // White fill under the optional image, so the placeholder is opaque wherever no image is
        // drawn.
        linearLayout.addView(inner, inner_layout_params);
		
		/*
		 * Background image ImageView
		 */
		ImageView bgImage = new ImageView(getActivity());
		RelativeLayout.LayoutParams bgImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		bgImage.setId(R.id.mia_no_data_director_bg_image);
		bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        String image_value;

        // Like the glyph and style reads below, this read checks for "args" first; the message
        // read below relies on its try instead.
        if (getComponent().has("args")) {
            image_value = getComponent().optJSONObject("args").optString("bg_image");
        } else {
            image_value = "";
        }

        // The raw name is kept as the tag even when no image is found.
        bgImage.setTag(image_value);

        try {
            // BitmapLoader is tried first; if it yields null, the same name is looked up as a
            // drawable resource in the app package.
            Drawable drawable = BitmapLoader.getImage(IPConstants.getKeySafely(image_value), getActivity());

            if (drawable == null) {
                try {
                    // getIdentifier returns 0 for an unknown or empty name, and getDrawable(0)
                    // throws. The inner catch turns that into a null drawable, leaving the view
                    // empty but still visible.
                    int resourceIdentifier = getContext().getApplicationContext().getResources().getIdentifier(
                        image_value,
                        "drawable",
                        getContext().getPackageName()
                    );

                    drawable = getContext().getResources().getDrawable(resourceIdentifier);
                } catch (Exception e) {
                    e.printStackTrace();

                    drawable = null;
                }
            }

            if (drawable != null) {
                bgImage.setImageDrawable(drawable);
            }
        } catch(Exception e) {
            e.printStackTrace();

            // Only an exception from the BitmapLoader path reaches here and hides the image; a
            // missing image alone does not.
            bgImage.setVisibility(View.GONE);
        }

		inner.addView(bgImage, bgImageParams);
		/*
		 * END OF - Background image ImageView
		 */
		
		/*
		 * Center wrapper LinearLayout
		 */
		LinearLayout centered = new LinearLayout(getContext());
		centered.setOrientation(LinearLayout.VERTICAL);
		centered.setGravity(Gravity.CENTER);
		
		centered.setClickable(true);
		centered.setFocusable(true);
		
		RelativeLayout.LayoutParams centeredParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		centeredParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// Centred in inner and drawn above bgImage because it is added later.
		inner.addView(centered, centeredParams);
		/*
		 * Center wrapper LinearLayout
		 */
		
		/*
		 * No data glyph
		 */
		TextView noDataGlyph = new TextView(getActivity());
		noDataGlyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 200);
		noDataGlyph.setTextColor(Color.LTGRAY);
		noDataGlyph.setId(R.id.mia_no_data_director_no_data_glyph);
		noDataGlyph.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
		noDataGlyph.setTag("no_data_glyph");
		// Without args the glyph text is empty and the view is hidden just below; the glyph uses
		// the FontAwesome typeface at 200sp.
		String no_data_glyph_text = getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optString("no_data_glyph") : "";
		noDataGlyph.setText(no_data_glyph_text);		
		noDataGlyph.setGravity(Gravity.CENTER);
		// The int cast applies to density before the multiply, so density 2.75 gives 2 * 24 = 48
		// px of padding on each side, not 66.
		noDataGlyph.setPadding((int)getResources().getDisplayMetrics().density * 24, (int)getResources().getDisplayMetrics().density * 24, (int)getResources().getDisplayMetrics().density * 24, (int)getResources().getDisplayMetrics().density * 24);
		
		LinearLayout.LayoutParams noDataGlyphParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		centered.addView(noDataGlyph, noDataGlyphParams);
		if( noDataGlyph.getText().toString().length() == 0 ) {
			noDataGlyph.setVisibility(View.GONE);
		}
		/*
		 * END OF - No data glyph
		 */
		
		/*
		 * No data message
		 */
		TextView noDataMessage = new TextView(getActivity());
		noDataMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		noDataMessage.setTextColor(Color.LTGRAY);
		noDataMessage.setGravity(Gravity.CENTER);
		noDataMessage.setId(R.id.mia_no_data_director_no_data_message);
		noDataMessage.setTag("no_data_message");
		noDataMessage.setPadding((int)getResources().getDisplayMetrics().density * 24, 0, (int)getResources().getDisplayMetrics().density * 24, 0);

        try {
    		// If args is absent the exception is caught and the message stays blank; unlike the
    		// glyph, an empty message view is never hidden.
    		noDataMessage.setText(StringUtils.localizeRaw(getContext(), getComponent().optJSONObject("args").optString("no_data_message")));
        } catch(Exception e) {
            e.printStackTrace();
        }
		
		LinearLayout.LayoutParams noDataMessageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		centered.addView(noDataMessage, noDataMessageParams);
		/*
		 * END OF - No data message
		 */
		
		/*
		 * Center layout clickable rules
		 */
		centered.setClickable(true);
		centered.setFocusable(true);
		centered.setFocusableInTouchMode(true);
		// Only a tap on the wrap-content glyph and message block starts a data-source refresh, not
		// a tap on the surrounding background.
		centered.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject jdata = new JSONObject();
				try {
					jdata.put("unlock", "unlock");
				} catch (JSONException e) {e.printStackTrace();}

				/* refresh datasource */
				refreshController();
				
			}
		});
		/*
		 * END OF - Center layout clickable rules
		 */

		/*
		 * Apply style properties
		 */
		JSONObject style = getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optJSONObject("style") : null;
		
		
		// Each style read has its own try, so a null style or one missing or malformed value
		// leaves only that property at its default. A message_lines of "0" keeps the default line
		// limit, and a non-numeric message_font_size keeps 20sp.
		try { noDataMessage.setTextColor(ColorParser.parseColor(style.optString("message_color"))); } catch (Exception e) { e.printStackTrace(); }
		try { noDataGlyph.setTextColor(ColorParser.parseColor(style.optString("glyph_color"))); } catch (Exception e) { e.printStackTrace(); }
		try { int lines = Integer.valueOf(style.optString("message_lines")); if( lines != 0 ) noDataMessage.setMaxLines(lines); } catch (Exception e) { e.printStackTrace(); }
		try { bgImage.setBackgroundColor(ColorParser.parseColor(style.optString("image_bg_color"))); } catch (Exception e) { e.printStackTrace(); }
		try { noDataMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(style.optString("message_font_size"))); } catch (Exception e) { e.printStackTrace(); }
		
		/*
		 * Fire container as invisible initially
		 */
		vcontainer.setVisibility(View.GONE);
		

		return container == null ? new View(getActivity()) : container;
	}	
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Hidden again after creation so the placeholder stays out of sight until an event or
        // receptor shows it; componentIsReady is called once the view exists.
        vcontainer.setVisibility(View.GONE);

		componentIsReady();
	}

	@Override
	public void onComponentsReady() {
		/* launch some rules */
		int topMargin = 0;
		try {
			topMargin = getTopMargin();
		} catch (Exception e) {
		}
		// If getTopMargin throws, the padding falls back to 0.
		container.setPadding(0,topMargin,0,0);
	}	
	
	@Override
	public Object onMessageReceived(String eventFrom, String eventName, Object message) {
		
		// A message that is not a MessageModel is replaced by an empty model before its trigger is
		// read.
		MessageModel messageModel = new MessageModel();
		
		if( message instanceof MessageModel ) {
			messageModel = (MessageModel)message;
		}		
		
		String trigger_event = messageModel.getTrigger_event();
		
		if( trigger_event.equalsIgnoreCase("errorCodeReceived") ) {
			uiNoDataViewShow(null);
		}
		else if( trigger_event.equalsIgnoreCase("nodata") ) {
			uiNoDataViewShow(null);
		}
		else if( trigger_event.equalsIgnoreCase("data") ) {
			uiNoDataViewDismiss(null);
		}
		else if( trigger_event.equalsIgnoreCase("dataChanged") ) {
			// The view is shown only when the payload is a JSONObject whose "data" key holds a
			// non-array or an empty array. For example, {"data":[]} and {"data":"x"} show it,
			// while {"data":[1]}, {} and non-JSONObject messages dismiss it.
			boolean show = false;
			if( messageModel.getMessage() instanceof JSONObject ) {
				JSONObject payload = (JSONObject)messageModel.getMessage();
				if( payload != null && payload.has("data") && payload.optJSONArray("data") == null) {
					show = true;
				} 
				else if( payload != null && payload.has("data") && ( payload.optJSONArray("data").length() == 0 ) ) {
					show = true;
				}
			}
			if( show ) {
				uiNoDataViewShow(null);
			} else {
				uiNoDataViewDismiss(null);
			}
		}
		
		
		
		
		return null;
	}
	
	private int getTopMargin(){
		int margin = 0;
		boolean searchExistsResult = false;
		boolean pagerIndicatorExistsResult = false;

		
		// Each present piece would add 56dp, but with both flags false here the method returns 0.
		int pieceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getActivity().getResources().getDisplayMetrics());
		margin = searchExistsResult ? margin + pieceHeight : margin;
		margin = pagerIndicatorExistsResult ? margin + pieceHeight : margin;
		
		return margin;
	}	
	
	private void refreshController() {
		/* Trigger dataRequested to child components */
		MessageModel messageModel = new MessageModel();
		// extra_info carries the string "false".
		messageModel.setTrigger_event("dataRequested");
		messageModel.setExtra_info(Boolean.toString(false));

		/* if has args, args would contain a data source uid */
		try {
			// The request goes through this component's dispatcher and through the parent
			// container's, each in its own try. If one fails, for example with no parent, the
			// other dispatch and the onReload signal still run.
			getDispatcher().dispatchMessage(data_source_uid, messageModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			getMiaBaseComponentContainer().getParent().getDispatcher().dispatchMessage(data_source_uid, messageModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		fireSignal("onReload", null);
	}
	
	private void uiNoDataViewShow(Object o) {
		// getActivity() is null-checked here, as in dismiss, so a detached fragment is skipped.
		if (getActivity() != null && !getActivity().isFinishing()) { 
		    	// runOnUiThread runs at once on the UI thread and otherwise posts, so show can be
		    	// called from any thread; nothing happens once the activity is finishing.
		    	getActivity().runOnUiThread(new Runnable() {		    	
		        @Override
				public void run() {
		           vcontainer.setVisibility(View.VISIBLE);
		        }
		    });
		}
	}
	
	private void uiNoDataViewDismiss(Object o) {
		// Same checks as show, but any Throwable raised while scheduling is logged rather than
		// thrown.
		try {
			if (getActivity() != null) {
			    if (!getActivity().isFinishing()) { 
			    	getActivity().runOnUiThread(new Runnable() {
			    		@Override
						public void run() {
			    			vcontainer.setVisibility(View.GONE);
			    		}
			    	});
			    }
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/* this method will show or hide no data view based on data received in data_array parameter */
	private void showFromArrayData(Object data_array) {
		// Input that is null or not a JSONArray is ignored; an empty array shows the placeholder
		// and an array with any element dismisses it.
		if( data_array != null && data_array instanceof JSONArray ) {
			JSONArray dataArray = (JSONArray)data_array;
			if( dataArray.length() == 0 ) {
				uiNoDataViewShow(null);
			} else {
				uiNoDataViewDismiss(null);
			}
		}
	}
	
}
