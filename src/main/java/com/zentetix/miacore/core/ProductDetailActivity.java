/*
 * Shows one product's detail screen. onCreate reads the product id from the launching intent,
 * hides the scroll view behind a progress dialog and starts ProductDetailTask. When online, the
 * task fetches the product from the REST endpoint; when offline, it reads it from the local
 * products table. It then stores the first row in detailMap and posts onCreateContentView to the
 * UI thread. That method styles the views from IPConstants settings, wires the share, favorites
 * and website buttons, fills the gallery or single picture, and sets up comments and the discount
 * strip before revealing the scroll view. onDestroy cancels both background tasks, while onStart
 * and onStop open and close the Flurry session.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class ProductDetailActivity extends ZenteTixActivity {

    /**
     * Kept so onDestroy can cancel the fetch started in onCreate.
     */
    private ProductDetailTask productDetailTask;
    /**
     * Only one image download is held at a time: a new one cancels the previous one before
     * starting, and onDestroy cancels whatever remains.
     */
    private DownloadImagesTask downloadImagesTask;
    /**
     * Product id taken from the intent. When it is empty, no fetch is started. It is also the
     * content id passed to the comments view.
     */
    private String uniqueID          = "";
    private LinearLayout  imagepbar_container;
    /**
     * Assigned in onCreateContentView, so it stays null until a product has been built.
     */
    private UserCommentsView comments_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The result is stored in detailView, which later lookups such as the title and the web
        // text view search.
        detailView = setContentView(R.layout.products_details_view_layout2, R.id.product_main_scroll_container);
        setScrollView();


        // When the intent carries both extras, "uniqueid" wins because it is read second; e.g.
        // id=10 and uniqueid=20 gives 20.
        if (getIntent().hasExtra("id")) {
            uniqueID = getIntent().getStringExtra("id");
        }

        if (getIntent().hasExtra("uniqueid")) {
            uniqueID = getIntent().getStringExtra("uniqueid");
        }

        // With no id nothing is fetched, no progress dialog appears and the scroll view stays
        // visible. Otherwise the content stays hidden until onCreateContentView, or the task's
        // error path, shows it again.
        if (Utils.isNotEmpty(uniqueID)) {
            showProgressDialog();
            mScrollView.setVisibility(View.GONE);
            productDetailTask = new ProductDetailTask(uniqueID, true);
            // setupRequest builds the request URL that run receives, and doInBackground logs and
            // queries it as urls[0].
            productDetailTask.run(productDetailTask.setupRequest());
        }

        // The scroll container background comes from settings on every creation, whether or not a
        // fetch was started.
        if (findViewById(R.id.product_main_scroll_container)!=null){
            findViewById(R.id.product_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }
    }

    /**
     * Builds the whole screen from detailMap, so it must run on the UI thread after the task has
     * set detailMap. Each section reads IPConstants settings. The large try below makes any
     * failure skip the remaining sections, while hideProgressDialog, the comments setup and the
     * price block still run.
     */
    @Override
    public void onCreateContentView() {

        String address                  = detailMap.get("address");
        String alias                    = detailMap.get("alias");
        String category                 = detailMap.get("category");
        String categoryId               = detailMap.get("category_id");
        String categoryInfo             = detailMap.get("category_info");
        String city                     = detailMap.get("city");
        String color                    = detailMap.get("color");
        String coverGallery             = detailMap.get("cover_gallery");
        String defaultLocation          = detailMap.get("default_location");
        String gallerypreview           = detailMap.get("gallerypreview");
        String icon                     = detailMap.get("icon");
        String email1                   = detailMap.get("email1");
        String email2                   = detailMap.get("email2");
        String image                    = detailMap.get("image");
        String imageHeightStr           = detailMap.get("image_height");
        String imageWidth               = detailMap.get("image_width");
        String lastUpdate               = detailMap.get("last_update");
        final String lat                = detailMap.get("lat");
        final String lng                = detailMap.get("lng");
        final String name               = detailMap.get("name");
        final String title              = detailMap.get("title");
        String phone1                   = detailMap.get("phone1");
        String phone2                   = detailMap.get("phone2");
        String phone3                   = detailMap.get("phone3");
        String rating                   = detailMap.get("rating");
        String socialFeed               = detailMap.get("social_feed");
        String suggestions              = detailMap.get("suggestions");
        String text                     = detailMap.get("text");
        String uniqueid                 = detailMap.get("uniqueid");
        String zip                      = detailMap.get("zip");
        String link_name_1              = detailMap.get("link_name_1");
        String link_name_2              = detailMap.get("link_name_2");
        // Links and urls pass through Utils.urlBuilder here, so the share and web buttons use the
        // built form rather than the raw field.
        final String link_url_1         = Utils.urlBuilder(detailMap.get("link_url_1"));
        final String link_url_2         = Utils.urlBuilder(detailMap.get("link_url_2"));
        final String app_link_android   = detailMap.get("app_link_android");
        final String url                = Utils.urlBuilder(detailMap.get("url"));
        final String website            = Utils.urlBuilder(detailMap.get("website"));

        // These product fields are copied onto the activity's intent. Later readers of its bundle
        // values, such as the favorites click and the price block, therefore see them alongside
        // the original extras.
        Utils.copyBundleValue("lat", lat, getIntent());
        Utils.copyBundleValue("lng", lng, getIntent());
        Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());

        int navTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        // The title appears as navbar text when app_navbar_uses_logo is absent or equals NO in any
        // case; any other value leaves the text off.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
            ableNavText(title, navTitleColor);
        }
        try {

            // BLOCCO DI CODICE CHE SERVE PER IMPOSTARE LO STILE


            int padding     = 10;
            int borderWidth = 2;
            int titleColor;



            // parseInt throws on a missing or non-numeric radius. The catch then skips everything
            // up to hideProgressDialog.
            int borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));

            // Full-width mode removes the side margins, the border and the rounded corners in one
            // step. padding later becomes the left and right margin of detailContainer.
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
                padding      = 0;
                borderWidth  = 0;
                borderRadius = 0;
            }

            // The literal value clear in any colour setting means fully transparent instead of a
            // parsed colour.
            if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")){
                titleColor = Color.TRANSPARENT;
            }else{
                titleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
            }

            int subTitleColor;
            if (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear"))
                subTitleColor = Color.TRANSPARENT;
            else
                subTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_color"));

            if (!IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")){
                ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
            }

            int boxBorderColor;

            if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear"))
                boxBorderColor = Color.TRANSPARENT;
            else
                boxBorderColor  = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));

            int borderColorAlpha;

            // Border alpha follows the same clear check: 0 hides the border, 255 draws it opaque.
            if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear"))
                borderColorAlpha = 0;
            else
                borderColorAlpha  = 255;

            int boxBgColor;
            if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear"))
                boxBgColor = Color.TRANSPARENT;
            else
                boxBgColor  = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));

            int labelColor;
            if (IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear"))
                labelColor = Color.TRANSPARENT;
            else
                labelColor  = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_color"));

            // Alpha is configured as a fraction and scaled to the 0 to 255 range; e.g. 0.8 gives
            // round(204.0) = 204, and 1 gives 255.
            int boxBgAlpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

            // Both icons are cast to BitmapDrawable, so only bitmap-backed images fit here. They
            // are shown only when hasLabelImage is true.
            BitmapDrawable priceIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), getActivity());
            BitmapDrawable catIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), getActivity());

            LinearLayout detailContainer = (LinearLayout) findViewById(R.id.detail_container);

            // One shaped drawable carries the radius, fill, border colour, both alphas and the
            // border width of the detail box.
            GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable( borderRadius, boxBgColor, boxBorderColor, boxBgAlpha, borderColorAlpha, borderWidth, null);

            detailContainer.setBackgroundDrawable(lvBg);

            TextView tvTitle = (TextView) detailView.findViewById(R.id.name);

            tvTitle.setTextColor(titleColor);

            // EFFETTO OVERLAY

            if (IPConstants.app_settings.containsKey("app_detail_title_overlay")) {
                // With overlay on, the title gets its own background and text colour, replacing
                // titleColor set above. Each colour starts transparent and stays so when its
                // setting is clear.
                if (IPConstants.getKeySafely("app_detail_title_overlay").equalsIgnoreCase("yes")) {

                    int overlay = Color.TRANSPARENT;
                    int overlayFont = Color.TRANSPARENT;

                    if (IPConstants.getKeySafely("app_detail_title_overlay_color").equalsIgnoreCase("clear")){
                        // do nothing
                    }else{
                        overlay = ColorParser.parseColor(IPConstants.app_settings.get("app_detail_title_overlay_color"));
                    }

                    if (IPConstants.getKeySafely("app_detail_title_overlay_font_color").equalsIgnoreCase("clear")){
                        // do nothing
                    }else{
                        overlayFont = ColorParser.parseColor(IPConstants.app_settings.get("app_detail_title_overlay_font_color"));
                    }

                    tvTitle.setBackgroundColor(overlay);
                    tvTitle.setTextColor(overlayFont);
                }
            }

            TextView tvSubTitle = (TextView) findViewById(R.id.subtitle);
            tvSubTitle.setTextColor(subTitleColor);

            TextView tvPriceLabel = (TextView) findViewById(R.id.price);
            tvPriceLabel.setTextColor(labelColor);

            TextView tvCategoryLabel = (TextView) findViewById(R.id.category);
            tvCategoryLabel.setTextColor(labelColor);

            MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);


            String html;

            // A missing text field renders as an empty page; concatenating null would otherwise
            // print the word null.
            if (detailMap.get("text") == null) {
                html = "";
            } else {
                html = detailMap.get("text");
            }

            String htmlFont = "";

            // The custom font style is prepended only when a text font is set. It loads the .ttf
            // from the app's fonts directory by file URL and sets the body size in px, so
            // app_std_text_box_size must then parse as a float.
            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
                htmlFont += "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
            }

            // fix for font awesome
            htmlFont += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

            // The style blocks come first in the string so they apply to the product HTML that
            // follows; the base URL and history URL are null.
            mText.loadDataWithBaseURL(null, htmlFont + html, "text/html", "UTF-8", null);
            tvTitle.setText(detailMap.get("title"));

            tvSubTitle.setText(Utils.capitalizeFirstLetters(detailMap.get("subtitle")));

            String priceString = detailMap.get("price");

            String categoryString = detailMap.get("category");

            ImageView icon1 = (ImageView) findViewById(R.id.detail_icon_1);
            ImageView icon2 = (ImageView) findViewById(R.id.detail_icon_2);

            AwesomeTextView tvIcon1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
            AwesomeTextView tvIcon2 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);

            // An empty price hides the label and both icon variants. Otherwise hasLabelImage
            // chooses between the bitmap icon and the font icon named by icon_price, sized 12 and
            // tinted with detailViewLabelColor, so exactly one of the two is shown.
            if (Utils.isEmpty(priceString)) {
                tvPriceLabel.setVisibility(View.GONE);
                icon1.setVisibility(View.GONE);
                tvIcon1.setVisibility(View.GONE);
            } else {

                if (hasLabelImage == true) {
                    icon1.setImageDrawable(priceIco);
                    icon1.setVisibility(View.VISIBLE);
                    tvIcon1.setVisibility(View.GONE);
                } else {
                    icon1.setVisibility(View.GONE);
                    tvIcon1.setVisibility(View.VISIBLE);
                    tvIcon1.setIcon(IPConstants.getKeySafely("icon_price"));
                    tvIcon1.setIconColor(detailViewLabelColor);
                    tvIcon1.setIconSize(12);
                }

                tvPriceLabel.setVisibility(View.VISIBLE);
                tvPriceLabel.setText(priceString);
            }

            // Same rule for the category, using the category bitmap and the icon_category font
            // icon.
            if (Utils.isEmpty(categoryString)) {
                tvCategoryLabel.setVisibility(View.GONE);
                icon2.setVisibility(View.GONE);
                tvIcon2.setVisibility(View.GONE);
            } else {

                if (hasLabelImage == true) {
                    icon2.setImageDrawable(catIco);
                    icon2.setVisibility(View.VISIBLE);
                    tvIcon2.setVisibility(View.GONE);
                } else {
                    icon2.setVisibility(View.GONE);
                    tvIcon2.setVisibility(View.VISIBLE);
                    tvIcon2.setIcon(IPConstants.getKeySafely("icon_category"));
                    tvIcon2.setIconColor(detailViewLabelColor);
                    tvIcon2.setIconSize(12);
                }

                tvCategoryLabel.setVisibility(View.VISIBLE);
                tvCategoryLabel.setText(categoryString);
            }

            // The separators are hidden only when both labels are empty; if either label shows,
            // both separators stay.
            if (Utils.isEmpty(categoryString) && Utils.isEmpty(priceString)) {
                LinearLayout separator1 = (LinearLayout) findViewById(R.id.separator_1);
                LinearLayout separator2 = (LinearLayout) findViewById(R.id.separator_2);
                separator1.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
            }

            // This runs after setText above, so it replaces the title with its uppercase form; a
            // null title leaves it unchanged.
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes") && detailMap.get("title") != null) {
                tvTitle.setText(detailMap.get("title").toUpperCase());
            }

            if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
                Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
                tvTitle.setTypeface(tvTitleTypeface);
            }

            // Sizes are parsed with Float.valueOf and passed in setTextSize's default unit, scaled
            // pixels.
            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
                Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android"));
                tvSubTitle.setTypeface(tvSubtitleTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
                tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
            }

            if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
                Typeface tvLabelTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_box_font_android"));
                tvPriceLabel.setTypeface(tvLabelTypeface);
                tvCategoryLabel.setTypeface(tvLabelTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
                FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_text_box_font_android"));
            }
            // fine blocco di stile

            LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // The horizontal margin is padding (10, or 0 in full-width mode); the vertical margin
            // is fixed at 5.
            detailViewLayout.setMargins(padding, 5, padding, 5);

            detailContainer.setLayoutParams(detailViewLayout);

            // AGGIUNTA TASTI SULLA DETAIL VIEW

            final String mId                    = detailMap.get("uniqueid");
            final String mTitle                 = detailMap.get("title");
            final String mSubtitle              = detailMap.get("subtitle");
            final String mImage                 = detailMap.get("image");
            final String mWebsite               = detailMap.get("url");

            // SHARE BUTTON
            Logger.onChannel(Channel.DEBUG, "@@@ arrivato a share_button");
            LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share_button);

            shareContainer.setVisibility(View.VISIBLE);


            shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared link is the first non-null of url, link_url_1, link_url_2 and
                    // website, falling back to app_link_android, which may itself be null. A null
                    // link is then left out of contents.
                    String urlToShare =    null;
                    if (   url != null ){                urlToShare =  url;               }
                    else if (   link_url_1 != null ){    urlToShare =  link_url_1;       }
                    else if (   link_url_2 != null  ){   urlToShare =  link_url_2;       }
                    else if (   website != null ){       urlToShare =  website;           }
                    else {                               urlToShare =  app_link_android;  };


                    // The share title falls back the same way: name, then title, then link_name_1,
                    // then link_name_2.
                    String shareName =    null;
                    if (   name != null ){               shareName =  name;               }
                    else if (   title != null ){         shareName =  title;              }
                    else if (   link_name_1 != null ){   shareName =  link_name_1;        }
                    else {                               shareName =  link_name_2;        };


                    // Only non-null fields are put, except sectionId and contentId, which are
                    // always present. contentId may hold null when the product has no uniqueid.
                    HashMap<String, Object> contents = new HashMap<String, Object>();

                    if (uniqueid!=null) {            contents.put("Id", uniqueid);                    }
                    if (urlToShare!=null) {          contents.put("Url", urlToShare);                 }
                    if (shareName!=null) {           contents.put("Title", shareName);                }
                    if (address!=null) {             contents.put("Description", address);            }
                    if (image!=null) {               contents.put("Image", image);                    }
                    if (adMap != null) {             contents.put("adMap", adMap);                     }
                                                                 contents.put("sectionId", "news");
                                                                 contents.put("contentId", uniqueid);

                    // A new SharePanel is built on every tap, replacing the field, and receives
                    // the contents before it opens.
                    sharePanel = new SharePanel(ProductDetailActivity.this);
                    sharePanel.updateContents(contents);
                    sharePanel.open();
                }
            });

            // Clearing first leaves the share container holding only the button made here.
            shareContainer.removeAllViews();

            shareContainer.addView(shareBtn);

            // END SHARE
            Logger.onChannel(Channel.DEBUG, "@@@ arrivato a favorites_button");
            LinearLayout favoritesContainer = (LinearLayout) findViewById(R.id.add_favorites_button);

            // The add-to-favorites button appears only when the product is not already a favourite
            // in products and the intent carries no from_favorite value. Otherwise the container
            // is hidden.
            if (!mDatabaseHelper.isFavoriteExist(mId, "products") && !(Utils.hasBundleValue(getIntent(), "from_favorite"))) {
                favoritesContainer.setVisibility(View.VISIBLE);
                addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
                addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Logger.onChannel(Channel.DEBUG, "# CLICKED FAV IN PRODUCT-DETAIL-ACTIVITY !!!");

                        // The saved favourite is the intent's bundle values turned into JSON,
                        // which is why the product fields were copied onto the intent earlier. A
                        // false result is reported as already existing.
                        if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())),"products")) {
                            addedToFavToast();
                        } else {
                            existedInFavToast();
                        }
                    }
                });

                favoritesContainer.addView(addFavouriteBtn);
            } else {
                favoritesContainer.setVisibility(View.GONE);
            }
            Logger.onChannel(Channel.DEBUG, "@@@ arrivato a contacts_button");
            LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);

            // Without a raw url, the whole contacts container is hidden.
            if (Utils.isNotEmpty(mWebsite)) {
                webBtn = new ClickableLayout(getActivity(), "web");
                webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
                webBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The web view activity class is looked up by name through the
                            // Controller factory. Any failure in the lookup or the launch is
                            // printed, and the tap then does nothing.
                            Intent intent = new Intent(ProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                            Utils.copyBundleValue("isChild", true, intent);
                            Utils.copyBundleValue("url", url, intent);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                contactsContainer.addView(webBtn);
            } else {
                contactsContainer.setVisibility(View.GONE);
            }

            // FINE AGGIUNTA TASTI SULLA DETAIL VIEW

            // IMMAGINE

            if (detailMap.get("subtitle").length() == 0) {
                tvSubTitle.setVisibility(View.GONE);
            }

            // An empty category hides its label and bitmap icon; its font icon was already hidden
            // by the emptiness check above.
            if (detailMap.get("category").length() == 0) {
                tvCategoryLabel.setVisibility(View.GONE);
                findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
            }

            int imageHeight = 190;

            if (density < 1) {
                imageHeight *= .5f;
            }

            final RelativeLayout galleryContainer = (RelativeLayout) findViewById(R.id.gallery);
            // GALLERY

            Cursor cursor = mDatabaseHelper.getRelatedImages(detailMap.get("uniqueid"));
            // The cursor holds this product's related images. It is moved to the first row before
            // either loop reads it and stays open until manageCursor below.
            cursor.moveToFirst();

            int idx = 0;
            final ImageView bigPicture = (ImageView) findViewById(R.id.picture);
            bigPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Six thumbnail slots. The grid mode fills at most these, one per row in cursor order.
            int[] galleryIds = new int[]{
                    R.id.thumb1,
                    R.id.thumb2,
                    R.id.thumb3,
                    R.id.thumb4,
                    R.id.thumb5,
                    R.id.thumb6
            };

            // With related images, isPhotoPager chooses the layout: false builds the swipe pager
            // with a circle indicator, true fills the fixed thumbnail grid. With none, the single
            // picture is downloaded instead.
            if (cursor.getCount() > 0) {

                // verifica se gestire attraverso il pager orizzontale oppure da griglia classica

                if (!isPhotoPager()){

                    ArrayList<String> urls = new ArrayList<String>();
                    ArrayList<String> images = new ArrayList<String>();

                    while (!cursor.isAfterLast()) {


                        final String imageName = cursor.getString(cursor.getColumnIndex("image"));
                        // The preview URL is base_cdn, the user_id string resource, a square size
                        // from widthDevice and the image name; e.g. widthDevice 720 gives
                        // base_cdn, user id, /720x720/, then the name.
                        String previewImageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x" + widthDevice + "/" + imageName;
                        images.add(imageName);
                        urls.add(previewImageUrl);
                        cursor.moveToNext();
                    }

                    HackyViewPager photoPager = (HackyViewPager) findViewById(R.id.photo_pager);
                    // The adapter receives the full URLs and the bare names as parallel lists, in
                    // cursor row order.
                    photoPager.setAdapter(new PhotoViewPagerAdapter(mContext,urls,images));

                    CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
                    mIndicator.setViewPager(photoPager);

                    // Circle Size

                    float radius = 4.0f;

                    // Radius and stroke width default to 4 and 1. A setting that is missing, empty
                    // or not a number keeps the default. The radius is multiplied by density, e.g.
                    // 4 at density 2 gives 8, while the stroke width is passed as is.
                    if (IPConstants.app_settings.containsKey("indicator_circle_radius")) {
                        String radiusStr = IPConstants.getKeySafely("indicator_circle_radius");
                        if (StringUtils.isNotEmpty(radiusStr)) {

                            try {
                                radius = Float.valueOf(radiusStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    mIndicator.setRadius(density * radius);

                    // Stroke Width Circle

                    float strokeWidth = 1.0f;

                    if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {
                        String strokeWidthStr = IPConstants.getKeySafely("indicator_stroke_width");
                        if (StringUtils.isNotEmpty(strokeWidthStr)) {

                            try {
                                strokeWidth = Float.valueOf(strokeWidthStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    mIndicator.setStrokeWidth(strokeWidth);

                    // indicator abckground color

                    mIndicator.setBackgroundColor(ColorParser.parseColor(((String) IPConstants.app_settings.get("indicator_bg_color"))));

                    // indicator page color

                    mIndicator.setPageColor(ColorParser.parseColor(((String) IPConstants.app_settings.get("indicator_page_color"))));

                    // indicator fill color

                    mIndicator.setFillColor(ColorParser.parseColor(((String) IPConstants.app_settings.get("indicator_fill_color"))));

                    // indicator stroke color

                    mIndicator.setStrokeColor(ColorParser.parseColor(((String) IPConstants.app_settings.get("indicator_stroke_color"))));
                }else{

                    while (!cursor.isAfterLast()) {

                        // Rows past the sixth are still stepped over, because idx and the cursor
                        // advance on every pass, but they get no view.
                        if (idx < 6) {

                            final String imageName = cursor.getString(cursor.getColumnIndex("image"));
                            ImageView imageView = (ImageView) findViewById(galleryIds[idx]);

                            String previewImageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x" + widthDevice + "/" + imageName;

                            Drawable appIcon = ImageUtils.getAppIcon(mContext);

                            // Each thumbnail shows the app icon until Glide finishes loading its
                            // preview.
                            Glide.with(mContext).load(previewImageUrl).placeholder(appIcon).into(imageView);

                            // Click per l'effettivo cambio img
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping a thumbnail shows its preview in the big picture and
                                    // stores the bare image name as the tag. The big picture's
                                    // click later passes that tag on as the image extra.
                                    bigPicture.setTag(imageName);
                                    Glide.with(mContext).load(previewImageUrl).into(bigPicture);
                                }
                            });
                        }

                        idx++;
                        cursor.moveToNext();
                    }
                }
            } else {

                // No related images: the progress layout shows when online, while offline both it
                // and mPic are hidden. mPic is also hidden while the progress layout shows.
                imagepbar_container = (LinearLayout) findViewById(R.id.image_pbar_container);
                LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
                mPic = (ImageView) findViewById(R.id.pic);

                if (haveNetConnection()) {
                    pLayout.setVisibility(View.VISIBLE);
                } else {
                    pLayout.setVisibility(View.GONE);
                    mPic.setVisibility(View.GONE);
                }

                if (pLayout.getVisibility()==View.VISIBLE){
                    mPic.setVisibility(View.GONE);
                }
                // widthDevice is refreshed only on this path, right before it sizes the image URL.
                widthDevice = getDeviceWidth();

                if (detailMap.get("image").length() > 0) {
                    // This URL takes the user id from the userid setting, not the string resource
                    // used for gallery previews.
                    final String imageUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x" + widthDevice + "/" + detailMap.get("image");

                    Logger.onChannel(Channel.DEBUG, "# IMAGE URL : " + imageUrl);

                    mPic.setTag(imageUrl);

                    imagepbar_container.setVisibility(View.VISIBLE);

                    // A running download is cancelled first so only one task works on mPic. mPic
                    // carries the URL as its tag and is handed to the new task.
                    if (downloadImagesTask != null) {
                        downloadImagesTask.cancel(true);
                    }

                    downloadImagesTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);

                    downloadImagesTask.execute(mPic);
                } else {
                    imagepbar_container.setVisibility(View.GONE);
                }
            }

            // The gallery container shows only with a network connection and at least one related
            // image. Which of pager_gallery and gallery appears follows the same isPhotoPager rule
            // as above.
            if (haveNetConnection() && cursor.getCount() > 0) {


                if (!isPhotoPager()){
                    findViewById(R.id.pager_gallery).setVisibility(View.VISIBLE);
                    findViewById(R.id.gallery).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.pager_gallery).setVisibility(View.GONE);
                    findViewById(R.id.gallery).setVisibility(View.VISIBLE);
                }

            } else {
                galleryContainer.setVisibility(View.GONE);
            }

            // The cursor is released here, after its last use in the getCount check above.
            Utils.manageCursor(cursor);

            // IMAGE

            if (Utils.isNotEmpty(image)) {

                if (IPConstants.app_settings.containsKey("app_std_detail_image_height")) {
                    if (Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height")) > 0) {
                        imageHeight = Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height"));
                    }
                }

                // The main picture uses the same square size and userid setting as the download
                // path, with the app icon as placeholder while Glide loads.
                String imageUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x" + widthDevice + "/" + image;
                Logger.onChannel(Channel.DEBUG, "# IMAGE URL : " + imageUrl);

                Drawable appIcon = ImageUtils.getAppIcon(mContext);

                Glide.with(mContext).load(imageUrl).placeholder(appIcon).into(bigPicture);

                bigPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the full gallery with mGalleryImages and the big picture's tag as
                        // the starting image.
                        final Intent intent = new Intent(ProductDetailActivity.this, PhotoGalleryViewPagerActivity.class);

                        intent.putExtra("imageList", mGalleryImages);
                        intent.putExtra("image", (String) bigPicture.getTag());
                        startActivity(intent);
                    }
                });

            } else {
                // Without an image field, the big picture is hidden even when thumbnails exist.
                bigPicture.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the try whether or not it failed, so the dialog closes and the content is
        // shown once a build has been attempted.
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);

        // Comments are keyed by the intent's uniqueID, section products, instance 0 and the
        // user_id string resource. init runs only after all the setters.
        comments_view       = (UserCommentsView)findViewById(R.id.comments);
        comments_view.setActivity(this);
        comments_view.setContent_id(uniqueID);
        comments_view.setSection_id("products");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();
        // Both listeners open UserCommentsActivity for this product; the comment tap also passes
        // SHOW_KEYBOARD as the string true.
        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, UserCommentsActivity.class);

                intent.putExtra(UserCommentsActivity.SECTION_ID, "products");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);

                startActivity(intent);
            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, UserCommentsActivity.class);

                intent.putExtra(UserCommentsActivity.SECTION_ID, "products");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                intent.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");


                startActivity(intent);
            }
        });
        comments_view.setComments(comments);

        // Blocco per orinal price percentage

        try {
            // price_now_value stays empty unless the prices map has entries.
            String price_now_value = "";
            HashMap<String, Object> item_data = Utils.getBundleValues(this);
            HashMapUtils.printObjectMap(item_data);

            // The discount strip needs an original_price longer than two characters. An empty JSON
            // array, [] with two characters, or any shorter value skips it.
            if (item_data != null && item_data.containsKey("original_price") && (item_data.get("original_price") != null && item_data.get("original_price").toString().length() > 2))
            {
                int circlePriceColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
                float margins=(float) 8;
                // The percentage badge uses the navbar icon colour for all three colour arguments,
                // with margins of 8.
                Drawable drawable = Utils.getCustomDrawable(this, circlePriceColor, circlePriceColor, circlePriceColor, 1, 9999, margins);

                findViewById(R.id.percentage).setBackgroundDrawable(drawable);

                ((TextView)findViewById(R.id.percentage)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Medium"));
                ((TextView)findViewById(R.id.price_now)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView)findViewById(R.id.instead_of)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView)findViewById(R.id.price_old)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Light"));

                ((TextView)findViewById(R.id.price_old)).setPaintFlags(((TextView)findViewById(R.id.price_old)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // original_price is parsed as a JSON array of objects, and only the first element
                // is read. Its value, currency and percentage fields feed the strip.
                ArrayList<LinkedTreeMap> original_prices =  (ArrayList) JSONParser.getInstance().parse(  item_data.get("original_price").toString(), ArrayList.class);
                LinkedTreeMap<String, Object> original_price = original_prices.get(0);

                String price_old_value  = original_price.get("value").toString();

                String currency_value = "";


                // Maps a few currency codes, compared ignoring case, to display symbols; any other
                // code gets no symbol.
                if (original_price.get("currency").toString().equalsIgnoreCase("EUR"))
                {
                    currency_value = "\u20ac";

                }else if (original_price.get("currency").toString().equalsIgnoreCase("USD"))
                {
                    currency_value = "$";
                }else if (original_price.get("currency").toString().equalsIgnoreCase("GBP"))
                {
                    currency_value = "\u00a3";
                }else if (original_price.get("currency").toString().equalsIgnoreCase("NOK"))
                {
                    currency_value = "kr";
                }else if (original_price.get("currency").toString().equalsIgnoreCase("RON"))
                {
                    currency_value = "L";
                }
                else if (original_price.get("currency").toString().equalsIgnoreCase("WON"))
                {
                    currency_value = "\u20a9";
                }
                else if (original_price.get("currency").toString().equalsIgnoreCase("CHF"))
                {
                    currency_value = "Fr.";
                } else {
                    currency_value = "";
                }
                // The percentage is truncated toward zero: 25.7 becomes 25 and is shown as -25%.
                String percentage_value    = (int)Float.parseFloat(original_price.get("percentage").toString())+"";

                // prices is parsed as a JSON object whose entries keep their order in
                // LinkedTreeMap, so the loop below ends holding the last entry's value.
                Set entrySet = ((LinkedTreeMap) JSONParser.getInstance().parse(  item_data.get("prices").toString(), LinkedTreeMap.class)).entrySet();
                Iterator iterator1 = entrySet.iterator();

                // the last price entry is the current price
                while (iterator1.hasNext()) {
                    Map.Entry item = (Map.Entry) iterator1.next();
                    price_now_value    = item.getValue()+"";

                }

                // A value printed with a single zero decimal gets a second one, e.g. 12.0 becomes
                // 12.00, while 12.5 stays 12.5.
                if (price_old_value.endsWith(".0"))
                {
                    price_old_value = price_old_value.concat("0");
                }

                if (price_now_value.endsWith(".0"))
                {
                    price_now_value = price_now_value.concat("0");
                }
                ((TextView)findViewById(R.id.price_old)).setText( price_old_value + " " + currency_value) ;
                ((TextView)findViewById(R.id.percentage)).setText( "-" + percentage_value  + "%") ;
                ((TextView)findViewById(R.id.price_now)).setText(price_now_value + " " + currency_value);

                // The strip is made visible only when the old and new price texts differ ignoring
                // case; otherwise this code leaves its visibility unchanged.
                if ( !((TextView)findViewById(R.id.price_old)).getText().toString().equalsIgnoreCase(
                        ((TextView)findViewById(R.id.price_now)).getText().toString())   )
                {
                    findViewById(R.id.price_view).setVisibility(View.VISIBLE);
                }

            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * True only when the pager_photo_galley_on_detail_view setting exists, is not empty and equals
     * yes in any case.
     */
    protected boolean isPhotoPager() {

        boolean is_photo_pager = false;

        if ( IPConstants.app_settings.containsKey("pager_photo_galley_on_detail_view") && Utils.isNotEmpty(IPConstants.getKeySafely("pager_photo_galley_on_detail_view")) && IPConstants.getKeySafely("pager_photo_galley_on_detail_view").equalsIgnoreCase("yes") ) {
            is_photo_pager = true;
        }

        return is_photo_pager;

    }

    /**
     * Requests cancellation of the fetch and any image download before the base teardown.
     */
    @Override
    protected void onDestroy() {

        if ( productDetailTask!=null ) productDetailTask.cancel(true);
        if ( downloadImagesTask!=null ){ downloadImagesTask.cancel(true); }
        super.onDestroy();
    }

    /**
     * Ends the Flurry session registered in onStart, so the two calls pair up each time the screen
     * starts and stops.
     */
    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    /**
     * Fetches or loads one product and hands it to onCreateContentView. doInBackground returns
     * null, and all results travel through detailMap.
     */
    private class ProductDetailTask extends AsyncTask {

        private String productUniqueId = "";

        /**
         * The id is kept for the offline database lookup and for setupRequest.
         */
        ProductDetailTask(String uniqueID, boolean showProgressBar) {
            super(getActivity(), false);
            this.productUniqueId = uniqueID;
        }

        @Override
        protected Void doInBackground(String... urls) {

            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + urls[0]);

            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsData;

            String jsonString;

            try {

                // Online path: queryRESTurl fetches the JSON and parseDetailJSON turns it into
                // rows. detailMap and productMap are then reset, and the first row becomes
                // detailMap.
                if (haveNet) {
                    jsonString = queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog);

                    productsData = parseDetailJSON(jsonString);

                    detailMap = new ConcurrentHashMap<String, String>();
                    productMap = new ConcurrentHashMap<String, String>();

                    if (productsData != null && productsData.size() > 0) {

                        detailMap = productsData.get(0);

                        // The comments JSON comes from the product row and is handed to
                        // getComments before the build is posted.
                        String comments_json = detailMap.get("comments");

                        getComments(comments_json);

                        // Views can only be touched on the UI thread, so the build is posted
                        // there. The database write runs first, so the build can read the
                        // related images.
                        mDatabaseHelper.createOrUpdate(productsData, mGalleryImages, "app_products", "yes");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCreateContentView();
                            }
                        });

                    }
                } else {
                    // Offline path: the product row is read from the local products table by id
                    // and converted into the same row shape as online, so onCreateContentView
                    // works the same either way.
                    Cursor c = null;

                    if (Utils.isNotEmpty(this.productUniqueId)) {

                        c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_PRODUCTS,this.productUniqueId);

                        // With no stored row, or an empty id, nothing is posted to the UI thread.
                        if (c.getCount() > 0) {
                            c.moveToFirst();

                            productsData = converter(c);

                            detailMap = new ConcurrentHashMap<String, String>();
                            productMap = new ConcurrentHashMap<String, String>();

                            if (productsData != null && productsData.size() > 0) {

                                detailMap = productsData.get(0);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            }
                        }
                    }

                    // The cursor is handed to manageCursor even when it is still null because the
                    // id was empty.
                    Utils.manageCursor(c);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure hides the progress dialog and shows the scroll view, undoing what
                // onCreate did before starting the fetch.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        mScrollView.setVisibility(View.VISIBLE);
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
        }

        @Override
        public String setupRequest() {
            // The request URL is the getproducts base plus the id and app_version=2; e.g. id 42
            // appends &uniqid=42&app_version=2.
            return getBaseUrl("getproducts") + "&uniqid=" + productUniqueId + "&app_version=2";
        }
    }
}
