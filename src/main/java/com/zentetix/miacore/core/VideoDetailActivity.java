/*
 * Shows the detail screen for one video item. onCreate takes the item id from the launching intent
 * and hides the scroll view behind a progress dialog, then starts VideoDetailTask with the URL
 * built by setupRequest. In the background the task fills the inherited detailMap and productMap,
 * either from the network or from the local database when offline. It then posts
 * onCreateContentView to the UI thread, which styles the content box from app settings, renders
 * the HTML text, loads the picture and wires the share, favorites and comments views. onStart and
 * onStop open and close the Flurry analytics session, and onDestroy cancels any running tasks.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoDetailActivity extends PayPalPaymentActivity {

    /**
     * Cancelled in onDestroy when it is non-null.
     */
    private DownloadImagesTaskVideo downloadImageTask;

    /**
     * Created in onCreate only when a non-empty id arrived with the intent, and cancelled in
     * onDestroy.
     */
    private VideoDetailTask mVideoDetailTask;

    private UserCommentsView comments_view;

    /**
     * Starts as an empty string rather than null, so Utils.isNotEmpty rejects a missing id. It
     * also serves as the content id for the comments view.
     */
    private String video_uniqueid = "";

    /**
     * Filled from detailMap at the start of onCreateContentView's try block. mId drives the
     * favorites check, mUrl the picture click and mTitle the uppercase title.
     */
    private String mId;
    private String mUrl;
    private String mTitle;
    private String mImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This setContentView overload takes the scroll container id and returns the root view,
        // which later lookups such as detail_container and name go through.
        detailView=this.setContentView(R.layout.video_details_view_layout2,R.id.video_main_scroll_container);

        setScrollView();

        if (getIntent().hasExtra("id")) {
            video_uniqueid  = getIntent().getStringExtra("id");
        }
        // Checked after "id", so when both extras are present "uniqueid" wins.
        if (getIntent().hasExtra("uniqueid")) {
            video_uniqueid  = getIntent().getStringExtra("uniqueid");
        }
        // With no id, no task runs and the scroll view stays visible without any content being
        // built.
        if (Utils.isNotEmpty(video_uniqueid)) {
            showProgressDialog();
            // Stays hidden until onCreateContentView finishes or the task finds no data and shows
            // it again.
            mScrollView.setVisibility(View.GONE);

            mVideoDetailTask = new VideoDetailTask(video_uniqueid, true);
            // Run the task
            String url = mVideoDetailTask.setupRequest();
            // setupRequest returns null when the id is empty or the "from_favorite" extra is not
            // "yes"; that value is stored and run as it is.
            mAppPreference.putString("detail_view_url", url);
            mVideoDetailTask.run(url);
        }

        if (findViewById(R.id.video_main_scroll_container) != null) {
            findViewById(R.id.video_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));

        }
    }

    /**
     * Runs on the UI thread, posted by VideoDetailTask once detailMap holds the item.
     */
    @Override
    public void onCreateContentView (){

        // These locals are read once. The ones the share listener uses are captured by that
        // anonymous class, which is why they stay unassigned afterwards.
        String address = detailMap.get("address");
        String alias = detailMap.get("alias");
        String category = detailMap.get("category");
        String category_id = detailMap.get("category_id");
        String category_info = detailMap.get("category_info");
        String city = detailMap.get("city");
        String color = detailMap.get("color");
        String cover_gallery = detailMap.get("cover_gallery");
        String default_location = detailMap.get("default_location");
        String gallerypreview = detailMap.get("gallerypreview");
        String icon = detailMap.get("icon");
        String email1 = detailMap.get("email1");
        String email2 = detailMap.get("email2");
        String image = detailMap.get("image");
        String image_height = detailMap.get("image_height");
        String image_width = detailMap.get("image_width");
        String last_update = detailMap.get("last_update");
        String lat = detailMap.get("lat");
        String lng = detailMap.get("lng");
        String name = detailMap.get("name");
        String title = detailMap.get("title");
        String phone1 = detailMap.get("phone1");
        String phone2 = detailMap.get("phone2");
        String phone3 = detailMap.get("phone3");
        String rating = detailMap.get("rating");
        String social_feed = detailMap.get("social_feed");
        String suggestions = detailMap.get("suggestions");
        String text = detailMap.get("text");
        String uniqueid = detailMap.get("uniqueid");
        String zip = detailMap.get("zip");
        String link_name_1 = detailMap.get("link_name_1");
        String link_name_2 = detailMap.get("link_name_2");
        // Link and website values go through Utils.urlBuilder before the share listener picks
        // among them.
        String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        String app_link_android = detailMap.get("app_link_android");
        String url = Utils.urlBuilder(detailMap.get("url"));
        String website = Utils.urlBuilder(detailMap.get("website"));

        int navTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        // The nav bar shows the item name when the logo setting is missing or equals "NO" in any
        // case. A value of "YES" hides the name text.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") ||
                IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0  ) {
            ableNavText(name, navTitleColor);
        }

        // Assigned before the super call, so any use the inherited setup makes of this field sees
        // the pad view id.
        scrollViewBottomPadResId = R.id.buy_now_view_pad;


        super.onCreateContentView();


        // Integer.parseInt, Float.parseFloat and Float.valueOf below can throw
        // NumberFormatException on a malformed setting. When that happens the rest of the block is
        // skipped, the progress dialog is hidden, and the scroll view stays GONE.
        try {
            if (IPConstants.app_settings.containsKey("app_custom_videogalleries_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_videogalleries_bg"), true, null);
            }

            mId = detailMap.get("uniqueid");
            mUrl = detailMap.get("videourl");
            mTitle = detailMap.get("name");
            mImage = detailMap.get("image");


            // setMargins below takes these values as pixels, so the box is inset 10 on the sides
            // and 5 above and below.
            int horizontalMargin = 10;

            int pad = 5;

            int border_size = 2;
            int radius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));

            // Full-width mode drops the border, the corner radius and the side margins, so the box
            // touches the screen edges.
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
                border_size = 0;
                radius = 0;
                horizontalMargin = 0;
            }

            int title_color;
            int text_color;
            int box_border_color;
            int box_bg_color;

            int box_border_alpha;
            int box_bg_alpha;


            // The literal "clear" maps to a transparent colour; any other value is parsed by
            // ColorParser.
            if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
                title_color = Color.TRANSPARENT;
            } else {
                title_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
            }


            if (IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) {
                text_color = Color.TRANSPARENT;
            } else {
                text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
            }


            if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
                box_border_color = Color.TRANSPARENT;
            } else {
                box_border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
            }


            // The border is fully opaque (255) unless its colour is "clear", in which case its
            // alpha becomes 0.
            if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
                box_border_alpha = 0;
            } else {
                box_border_alpha = 255;
            }


            if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
                box_bg_color = Color.TRANSPARENT;
            } else {
                box_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
            }

            // The setting is a fraction scaled to 0–255. For example, "0.5" gives 127.5, which
            // Math.round turns into 128.
            box_bg_alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);


            LinearLayout detail_container = (LinearLayout) detailView.findViewById(R.id.detail_container);
            // One shaped drawable carries radius, fill, border colour, both alphas and border
            // width for the whole content box.
            GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(radius, box_bg_color, box_border_color, box_bg_alpha, box_border_alpha, border_size, null);
            detail_container.setBackgroundDrawable(lvBg);


            TextView tvTitle = ((TextView) detailView.findViewById(R.id.name));
            tvTitle.setTextColor(title_color);

            MIAWebView mText = ((MIAWebView) detailView.findViewById(R.id.text));

            // Null text becomes an empty string, so concatenating it with the style header does
            // not insert the word "null" into the page.
            String notNullText;
            if (detailMap.get("text") == null) {
                notNullText = "";
            } else {
                notNullText = detailMap.get("text");
            }


            String styleForProduct = "";

            // Only when a custom text font is configured: a font-face pointing at that .ttf in the
            // app's fonts directory, with the body size in px taken from app_std_text_box_size.
            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
                styleForProduct = "<style type='text/css'>" + "@font-face {" + "font-family: MyFont;" + "src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')" + "}" + "body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";

            // The FontAwesome face from assets is always declared, so the HTML text can use that
            // family whatever the custom font setting is.
            styleForProduct += "<style type=\"text/css\">" +
                    "@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}" +
                    "</style>";

            // The HTML goes in with a null base URL; the style rules refer to fonts by absolute
            // file: URLs.
            mText.loadDataWithBaseURL(null, styleForProduct + notNullText, "text/html", "UTF-8", null);


            tvTitle.setText(detailMap.get("name"));

            // Uppercasing overwrites the text set just above, using mTitle, which holds the same
            // "name" value.
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
                tvTitle.setText((mTitle != null ? mTitle.toUpperCase() : ""));
            }


            if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
                Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
                tvTitle.setTypeface(tvTitleTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                // TextView.setTextSize(float) reads the value in scaled pixels (sp).
                tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
            }

            LinearLayout.LayoutParams detail_container_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            detail_container_layout.setMargins(horizontalMargin, pad, horizontalMargin, pad);
            detail_container.setLayoutParams(detail_container_layout);


            LinearLayout pLayout = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
            // The inline progress bar in the layout is hidden now that content is present.
            pLayout.setVisibility(View.GONE);

            widthDevice = getDeviceWidth();

            if (detailMap.get("image") != null && detailMap.get("image").length() > 0) {
                // The image URL is base_cdn + user_id + "/" + device width + "x0/" + image name.
                // With width 1080 and image "a.jpg" the path ends "/1080x0/a.jpg".
                String url_final = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x0/" + detailMap.get("image");
                Glide.with(getContext())
                        .load(url_final)
                        .centerCrop()
                        .crossFade()
                        .into((AppCompatImageView) findViewById(R.id.pic));
            }

            // Tapping the picture hands the item's "videourl" value, after Utils.urlBuilder, to
            // any app that handles ACTION_VIEW.
            findViewById(R.id.pic).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mUrl))));
                }
            });


            LinearLayout shareButtonLayout = (LinearLayout) detailView.findViewById(R.id.share_button);

            ClickableLayout share_button_container = new ClickableLayout(getActivity(), "share");

            share_button_container.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

            share_button_container.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    String link2share = null;
                    String title2share = null;

                    // The shared link is the first non-null of url, link_url_1, link_url_2 and
                    // website, falling back to app_link_android.
                    if (url != null) {
                        link2share = url;
                    } else if (link_url_1 != null) {
                        link2share = link_url_1;
                    } else if (link_url_2 != null) {
                        link2share = link_url_2;
                    } else if (website != null) {
                        link2share = website;
                    } else {
                        link2share = app_link_android;
                    }

                    // The title falls back in the same way: name, then title, then link_name_1,
                    // otherwise link_name_2.
                    if (name != null) {
                        title2share = name;
                    } else if (title != null) {
                        title2share = title;
                    } else if (link_name_1 != null) {
                        title2share = link_name_1;
                    } else {
                        title2share = link_name_2;
                    }

                    // Optional entries are added only when non-null. sectionId is always
                    // "videogallery", and contentId is put even if uniqueid is null.
                    HashMap<String, Object> contents = new HashMap<String, Object>();

                    if (uniqueid != null) {
                        contents.put("Id", uniqueid);
                    }
                    if (link2share != null) {
                        contents.put("Url", link2share);
                    }
                    if (title2share != null) {
                        contents.put("Title", title2share);
                    }
                    if (address != null) {
                        contents.put("Description", address);
                    }
                    if (image != null) {
                        contents.put("Image", image);
                    }
                    if (adMap != null) {
                        contents.put("adMap", adMap);
                    }
                    contents.put("sectionId", "videogallery");
                    contents.put("contentId", uniqueid);

                    // Each click builds a new panel and replaces the inherited sharePanel field
                    // before filling and opening it.
                    sharePanel = new SharePanel(VideoDetailActivity.this);
                    sharePanel.updateContents(contents);
                    sharePanel.open();
                }
            });

            // Clearing first keeps a later onCreateContentView call from stacking a second share
            // button.
            shareButtonLayout.removeAllViews();
            shareButtonLayout.addView(share_button_container);


            LinearLayout favoritesButtonLayout = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);
            // The add button appears only when the item is not already saved under "videogallery"
            // and the screen was not opened from favorites; otherwise the whole row is hidden.
            if (!mDatabaseHelper.isFavoriteExist(mId, "videogallery") && !Utils.hasBundleValue(getIntent(), "from_favorite")) {
                addFavouriteBtn= new ClickableLayout(getActivity(), "favorites");
                addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                addFavouriteBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The saved record is built from the launching intent's extras, not from
                        // detailMap. A false result from addFavorites shows the "already exists"
                        // toast.
                        if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "videogallery")) {
                            addedToFavToast();
                        } else {
                            existedInFavToast();
                        }
                    }
                });
                favoritesButtonLayout.addView(addFavouriteBtn);
            } else {
                favoritesButtonLayout.setVisibility(View.GONE);
            }

            // Reached only when no NumberFormatException occurred.
            hideProgressDialog();

            mScrollView.setVisibility(View.VISIBLE);

        } catch (NumberFormatException e) {
            e.printStackTrace();
            hideProgressDialog();
        }

        // Set up outside the try, so the comments view is initialised even when a setting failed
        // to parse. Its section id "gallery_videos" differs from the "videogallery" used for
        // sharing and favorites.
        comments_view = ((UserCommentsView) findViewById(R.id.comments));
        comments_view.setActivity(this);
        comments_view.setContent_id(video_uniqueid);
        comments_view.setSection_id("gallery_videos");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();
        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID, "gallery_videos");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, video_uniqueid);
                startActivity(inte);
            }
        });

        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same comments screen as the listener above, but also asks it to show
                // the keyboard for writing a comment.
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID, "gallery_videos");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, video_uniqueid);
                inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");

                startActivity(inte);
            }
        });


        // comments is the inherited list the task's getComments call handles before this method is
        // posted.
        comments_view.setComments(comments);

    }

    /*
   *   Video Detail AsyncTask
   */
    private class VideoDetailTask extends AsyncTask {

        /**
         * Shadows the activity field of the same name. setupRequest and the offline lookup use
         * this copy, passed in through the constructor.
         */
        private String video_uniqueid = "";

        VideoDetailTask(String uniqueID, boolean showProgressBar) {
            super(getActivity(), false);
            video_uniqueid = uniqueID;
        }

        @Override
        protected Void doInBackground(String... urls) {
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + urls[0]);
            boolean posted = false;

            // haveNet selects the network request or the local database lookup.
            if (haveNet) {

                final String result = queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog);

                final MultiProductObject videoData = parseJSONWithMultiProducts(result);
                // Fresh maps replace any previous content before the copy, so the UI post reads
                // only this response.
                detailMap = new ConcurrentHashMap<>();
                productMap = new ConcurrentHashMap<>();


                // Only the first data entry and the first product entry are used. If copying
                // throws, for example when no product entry exists, the error is printed and
                // whatever was copied is kept.
                if (videoData != null && videoData.getDataArray().size() > 0) {
                    try {
                        detailMap.putAll((Map) videoData.getDataArray().get(0));
                        productMap.putAll((Map) videoData.getProductsArray().get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String comments_json = (detailMap.get("comments"));

                    // Called before the UI post, so its effect precedes onCreateContentView.
                    getComments(comments_json);

                    posted = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onCreateContentView();
                        }
                    });

                    // Runs after the UI post was queued, storing the fetched entries in
                    // "app_videos" so a later offline visit can read them.
                    mDatabaseHelper.createOrUpdate(videoData.getDataArray(), mGalleryImages, "app_videos", "yes");
                }
            } else {
                //use local cache
                if (Utils.isNotEmpty(video_uniqueid)) {
                    // Offline, the first cached row for the id becomes detailMap. productMap stays
                    // empty and no comments are loaded.
                    final Cursor c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_VIDEO_GALLERIES, video_uniqueid);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> videoData = converter(c);
                            detailMap = new ConcurrentHashMap<>();
                            productMap = new ConcurrentHashMap<>();
                            if (videoData.size() > 0) {
                                detailMap = videoData.get(0);
                                posted = true;

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            }
                        }

                        // Runs whether or not a row matched, as long as the cursor is non-null.
                        Utils.manageCursor(c);
                    }

                }

            }
            // When neither branch produced content, the spinner is hidden and the empty scroll
            // view is shown, so the screen is not left blocked.
            if (!posted) {
                runOnUiThread(new Runnable() {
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
            // Without the "from_favorite" extra, an optional gid is added. For example, gid 7 and
            // id "abc" give base + "&gid=7&uniqid=abc&currency=…&app_version=2". With
            // "from_favorite" equal to "yes" the gid is left out.
            if (Utils.isNotEmpty(video_uniqueid)) {
                if (!getIntent().hasExtra("from_favorite")) {
                    Object gid = Utils.getBundleValue(getIntent(), "gid");
                    String gidParam = gid != null ? "&gid=" + gid.toString() : "";
                    return (getBaseUrl("getvideos") + gidParam + "&uniqid=" + video_uniqueid + "&currency=" + getDefCurrency() + "&app_version=2");
                } else if (getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")) {
                    return (getBaseUrl("getvideos") + "&uniqid=" + video_uniqueid + "&currency=" + getDefCurrency() + "&app_version=2");
                }
            }
            return null;
        }
    }

    /***
     * Standard Activity Methods
     */
    @Override
    protected void onDestroy() {

        // Cancels pending background work before the activity is torn down.
        if (mVideoDetailTask != null) {
            mVideoDetailTask.cancel(true);
        }
        if (downloadImageTask != null) {
            downloadImageTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Flurry
        FlurryAgent.onEndSession(this);


        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

}
