/*
 * Builds the credits screen from string settings read through IPConstants.getKeySafely. It first
 * turns those settings into colors, alphas, a corner radius and margins, and loads three images.
 * It then styles the main contact box and adds a clickable row for each contact setting that is
 * present and non-empty. A partner box gets the same treatment, but only when "have_partners" is
 * "yes". Each row's listener opens a browser, email chooser or phone call. onStart registers a
 * Flurry session and onStop ends it, so the two calls bracket each visible period of the activity.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public final class CreditsActivity extends ZenteTixActivity {
	
	@Override
	public void onCreateContentView() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before any findViewById below, because every view this method styles comes
		// from the layout it sets.
		setContentView(R.layout.credits_view_layout, R.id.credit_view);
		
		// Defaults: no rounding, 10 side margin, 2 top/bottom margin. They stay in effect unless
		// the settings below override them.
		int app_std_border_radius = 0;
		int app_std_box_margin_sides = 10;
		int app_std_box_margin_top_bottom = 2;
		
		// Any parse failure (missing or non-numeric text) is caught and logged, so the radius
		// keeps its default 0. For example, "8" yields 8, but "8px" throws and leaves 0.
		try {
			app_std_border_radius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Check if box should be full-width
		if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
			// Full width overrides everything, including a radius just parsed from settings, so
			// the boxes meet the screen edges square.
			app_std_box_margin_sides = 0;
			app_std_box_margin_top_bottom = 0;
			app_std_border_radius = 0;
		}		
		
		int app_std_title_color;
		
		// The literal "clear" (any case) maps to Color.TRANSPARENT; any other value is handed to
		// ColorParser. The next colors follow the same rule.
		if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
			app_std_title_color = Color.TRANSPARENT;
		} else {
			app_std_title_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
		}
		
		// border alpha: fully transparent when "clear", opaque otherwise
		int app_std_box_border_alpha;
		// The border alpha is only all or nothing, and the border color setting is read just for
		// this "clear" check.
		if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
			app_std_box_border_alpha = 0;
		} else {
			app_std_box_border_alpha = 255;
		}
		
		int app_std_credit_link_color;
		
		if (IPConstants.getKeySafely("app_std_credit_link_color").equalsIgnoreCase("clear")) {
			app_std_credit_link_color = Color.TRANSPARENT;
		} else {
			app_std_credit_link_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_credit_link_color"));
		}
		
		/* ################# */
		/* Set app box color */
		/* ################# */
		// app box color with alpha
		int app_std_box_color;
		
		if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
			app_std_box_color = Color.TRANSPARENT;
		} else {
			app_std_box_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
		}
		
		// The setting is a 0–1 fraction scaled to a 0–255 alpha: "0.8" gives round(204.0) = 204,
		// "1" gives 255. This parse has no try block, so a value Float.parseFloat rejects
		// propagates out of onCreate.
		int app_std_box_bg_alpha = Math.round(255 * Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")));
		
		// app box link color with alpha
		int app_std_box_bg_link_color;
		
		if (IPConstants.getKeySafely("app_std_box_bg_link_color").equalsIgnoreCase("clear")) {
			app_std_box_bg_link_color = Color.TRANSPARENT;
		} else {
			app_std_box_bg_link_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_link_color"));
		}
		
		// Same scaling for the link area: "0.5" gives round(127.5) = 128.
		int app_std_box_bg_link_alpha = Math.round(255 * Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_link_alpha")));
		
		// All three images are loaded up front and cast to BitmapDrawable. They are assigned
		// later: the app image to the title picture, the icon to the main box, the partnership
		// image to the partner box.
		BitmapDrawable pic1Bitmap = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_credits_image_app"), getActivity());
		BitmapDrawable icoCredits = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_credits_icon"), getActivity());
		BitmapDrawable icoCreditsPartner = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_credits_image_partnership"), getActivity());
		
		
		// Create detail view
		LinearLayout detail_container = (LinearLayout) this.findViewById(R.id.detail_container);
		LinearLayout.LayoutParams viewLayout = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		detail_container.setLayoutParams(viewLayout);
		// The main box fill uses the box color and box alpha. The link-area drawable below passes
		// the same radius, border alpha and margin, so the two differ only in fill color and
		// alpha.
		GradientDrawable dl = CustomGradientDrawable.getShapedDrawable(app_std_border_radius,app_std_box_color,app_std_credit_link_color,app_std_box_bg_alpha,app_std_box_border_alpha,app_std_box_margin_top_bottom,null);
		detail_container.setBackgroundDrawable(dl);
		
		/* Set credits label color */
		TextView credits_label = (TextView) this.findViewById(R.id.credits_label);
		// The label shares the credit link color, the same color also passed to both box
		// drawables.
		credits_label.setTextColor(app_std_credit_link_color);
		
		// create dynamically the rest of the box
		LinearLayout contact_container = (LinearLayout) this.findViewById(R.id.contact_container);		
		LinearLayout.LayoutParams linearLayoutParamsRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// Only the sides follow the configured margin (10 by default, 0 at full width). Top is
		// fixed at 0 and bottom at 5.
		linearLayoutParamsRow.setMargins(app_std_box_margin_sides, 0, app_std_box_margin_sides, 5);
		contact_container.setLayoutParams(linearLayoutParamsRow);
		
		
		/* Add dynamic icon */
		ImageView credits_icon = (ImageView) this.findViewById(R.id.credits_icon);
		credits_icon.setImageDrawable(icoCredits);
		
		
		/* Call for background drawable for link area */
		dl = CustomGradientDrawable.getShapedDrawable(app_std_border_radius,app_std_box_bg_link_color,app_std_credit_link_color,app_std_box_bg_link_alpha,app_std_box_border_alpha,app_std_box_margin_top_bottom,null);
		contact_container.setBackgroundDrawable(dl);

		//** Website link
		if (IPConstants.app_settings.containsKey("app_std_credit_url") == true && IPConstants.getKeySafely("app_std_credit_url").equals("") == false) {
			
			ClickableLayout btn_web = new ClickableLayout(getActivity(), "web");
			btn_web.setTexts(IPConstants.getKeySafely("icon_globe"),R.string.std_link_website); 
			btn_web.setVisibilityOfBottomBar(View.VISIBLE);
			// The bottom padding reuses the side-margin value, so it also drops to 0 in full-width
			// mode.
			btn_web.setPadding(0, 0, 0, app_std_box_margin_sides);
			btn_web.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The URL is read from app_settings when the row is clicked, not when it is
					// built. The "isChild" flag is copied into the intent through Utils.
					Intent mWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IPConstants.app_settings.get("app_std_credit_url")));
					Utils.copyBundleValue("isChild",true, mWebIntent);
					startActivity(mWebIntent);
				}
			});
			contact_container.addView(btn_web);
			
		}
		
		//** Email link
		if (IPConstants.app_settings.containsKey("app_std_credits_email") == true && IPConstants.getKeySafely("app_std_credits_email").equals("") == false) {
			ClickableLayout btn_email= new ClickableLayout(getActivity(), "email");
			btn_email.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);
			btn_email.setVisibilityOfBottomBar(View.VISIBLE);
			btn_email.setPadding(0, 0, 0, app_std_box_margin_sides);
						
			final String mEmailAddress = IPConstants.getKeySafely("app_std_credits_email");
			final String mEmailSubject = this.getApplication().getResources().getString(R.string.std_email_info_text) + IPConstants.getKeySafely("app_std_app_copyright");
			
			btn_email.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(final View v) {
					
					Intent mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
		        	mEmailIntent.setType("plain/text");
		        	// Add the recipients
		        	mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mEmailAddress});
		        	mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mEmailSubject);
		        	Utils.copyBundleValue("isChild",true, mEmailIntent);
		        	// Wrapping the intent in a chooser, titled with the send-mail string, lets the
		        	// user pick the mail app each time.
		        	startActivity(Intent.createChooser(mEmailIntent, CreditsActivity.this.getApplication().getResources().getString(R.string.std_link_sendmail)));
				}
			});
			contact_container.addView(btn_email);
		}
		
		//** Phone link
		if (IPConstants.app_settings.containsKey("app_std_credits_phone") == true && IPConstants.getKeySafely("app_std_credits_phone").equals("") == false) {
			
			//Create phone item
			final String mPhone = IPConstants.getKeySafely("app_std_credits_phone");
			ClickableLayout btn_items_call = new ClickableLayout(getActivity(), "call");	
			// The phone number itself is shown as the row text, where the other rows show a string
			// resource.
			btn_items_call.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), mPhone);
			btn_items_call.setVisibilityOfBottomBar(View.VISIBLE);
			btn_items_call.setPadding(0, 0, 0, app_std_box_margin_sides);
			btn_items_call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The call goes through Utils.callPhone, with this activity as context and the
					// number captured at build time.
					Utils.callPhone(CreditsActivity.this, mPhone);
				}
			});
			contact_container.addView(btn_items_call);
		}
		
		//Facebook
		if (IPConstants.app_settings.containsKey("app_std_app_facebook_url") == true && IPConstants.getKeySafely("app_std_app_facebook_url").equals("") == false) {
			ClickableLayout	btn_fb = new ClickableLayout(getActivity(), "web");	
			// This row passes a fixed literal as its icon text instead of an icon setting. It also
			// sets no bottom padding and copies no "isChild" flag before starting the intent.
			btn_fb.setTexts("\\uf09a", R.string.facebook_page); 
			btn_fb.setVisibilityOfBottomBar(View.VISIBLE);
			final String app_std_app_facebook_url = IPConstants.getKeySafely("app_std_app_facebook_url");
			btn_fb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(app_std_app_facebook_url));
					getActivity().startActivity(intent);
				}
			});
			contact_container.addView(btn_fb);
		}
		
		/* ################## */
		/* ### PARTNERSHIP ## */
		/* ################## */
		
		// Partner contact box
		LinearLayout contact_partner_container = (LinearLayout) this.findViewById(R.id.contact_partner_container);
		
		// Only "yes" (any case) shows the partner box. Any other value sets it to GONE, so it
		// takes no space in the layout.
		if (IPConstants.getKeySafely("have_partners").equalsIgnoreCase("yes")) {
			contact_partner_container.setVisibility(View.VISIBLE);
			// Create contact part
			TextView credits_partner_label = (TextView) this.findViewById(R.id.credits_partner_label);
			credits_partner_label.setTextColor(app_std_credit_link_color);
			
			LinearLayout.LayoutParams viewLayoutContact = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
			viewLayoutContact.setMargins(app_std_box_margin_sides, 0, app_std_box_margin_sides, 5);
			contact_partner_container.setLayoutParams(viewLayoutContact);
			// One pixel of horizontal padding keeps the rows just inside the box's drawn edge.
			contact_partner_container.setPadding(1, 0, 1, 0);
			
			ImageView credits_partner_icon = (ImageView) this.findViewById(R.id.credits_partner_icon);
			credits_partner_icon.setImageDrawable(icoCreditsPartner);
			
			// The partner box uses exactly the same drawable settings as the main link area, so
			// the two boxes match.
			contact_partner_container.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(app_std_border_radius,app_std_box_bg_link_color,app_std_credit_link_color,app_std_box_bg_link_alpha,app_std_box_border_alpha,app_std_box_margin_top_bottom,null));
		
			
			//**Website link
			if (IPConstants.app_settings.containsKey("app_std_credit_partner_url") == true && IPConstants.getKeySafely("app_std_credit_partner_url").equals("") == false) {
				ClickableLayout	btn_items_web = new ClickableLayout(getActivity(), "web");
				btn_items_web.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website); 
				btn_items_web.setVisibilityOfBottomBar(View.VISIBLE);
				btn_items_web.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// As in the main box, the partner URL is looked up when the row is
						// clicked.
						Intent mWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IPConstants.app_settings.get("app_std_credit_partner_url")));
						Utils.copyBundleValue("isChild",true, mWebIntent);
						startActivity(mWebIntent);
					}
				});
				contact_partner_container.addView(btn_items_web);
			}

			
			if (IPConstants.app_settings.containsKey("app_std_credits_partner_email") == true && IPConstants.getKeySafely("app_std_credits_partner_email").equals("") == false) {
				ClickableLayout btn_items_email = new ClickableLayout(getActivity(), "email");
				btn_items_email.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);
				btn_items_email.setVisibilityOfBottomBar(View.VISIBLE);
				final String mEmailAddress = IPConstants.getKeySafely("app_std_credits_partner_email");
				final String mEmailSubject = this.getApplication().getResources().getString(R.string.std_email_info_text) + IPConstants.getKeySafely("app_std_app_copyright");
				
				btn_items_email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						Intent mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        	mEmailIntent.setType("plain/text");
			        	mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mEmailAddress});
			        	mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mEmailSubject);
			        	Utils.copyBundleValue("isChild",true, mEmailIntent);
			        	startActivity(Intent.createChooser(mEmailIntent, CreditsActivity.this.getApplication().getResources().getString(R.string.std_link_sendmail)));
					}
				});
				contact_partner_container.addView(btn_items_email);
				//add_bar
				HorizontalBar bar_partner_email = new HorizontalBar(getActivity());
				contact_partner_container.addView(bar_partner_email);
			}
			
			if (IPConstants.app_settings.containsKey("app_std_credits_partner_phone") == true && IPConstants.getKeySafely("app_std_credits_partner_phone").equals("") == false) {
				//Create phone item
				ClickableLayout btn_items_call = new ClickableLayout(getActivity(), "call");
				// Partner rows set no bottom padding, unlike the rows in the main contact box.
				btn_items_call.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), IPConstants.getKeySafely("app_std_credits_partner_phone"));
				btn_items_call.setVisibilityOfBottomBar(View.VISIBLE);
				final String mPhone = IPConstants.getKeySafely("app_std_credits_partner_phone");
				
				btn_items_call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						Utils.callPhone(CreditsActivity.this, mPhone);
					}
				});
				contact_partner_container.addView(btn_items_call);
			}
		} else {
			contact_partner_container.setVisibility(View.GONE);
		}
		
		
		/* ###################################### */
		/* ################# Title Box */
		/* ###################################### */
		
		// Title item text
		TextView tv_name = (TextView) this.findViewById(R.id.name);
		tv_name.setTextColor(app_std_title_color);
		tv_name.setText(IPConstants.getKeySafely("app_std_app_copyright"));
		
		/* Check for uppercase app box title */
		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
			// When the uppercase setting is "yes", the text just set is replaced with the
			// uppercased value, using the default locale.
			tv_name.setText(IPConstants.getKeySafely("app_std_app_copyright").toUpperCase());
		}
		
		/* Check for title font for app box title */
		if (IPConstants.app_settings.containsKey("app_std_title_box_font_android") == true) {
			// A font is applied only when the key exists. The font name is resolved by FontManager
			// through mContext.
			Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
			tv_name.setTypeface(tf);
		}
		
		/* Custom app box title size */
		if (IPConstants.app_settings.containsKey("app_std_title_box_size") == true) {
			// A title size is applied only when the key exists. TextView.setTextSize(float) treats
			// the number as scaled pixels, so "18" means 18sp. A non-numeric value throws.
			tv_name.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
		}			
		
		// Image
		ImageView pic = (ImageView) this.findViewById(R.id.pic);
		pic.setImageDrawable(pic1Bitmap);
		
		// The progress dialog is dismissed only after every view above has been styled and filled.
		this.hideProgressDialog();
	}
	
	@Override
	protected void onStop() {
        super.onStop();
        // Ends the Flurry session that onStart registered, so each start has a matching end.
        FlurryAgent.onEndSession(this);
    }
	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
}
