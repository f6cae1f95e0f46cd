/*
 * Builds a comment summary widget in code: a header row with an icon, a comment count and a
 * comment button, and below it a panel showing the latest comment with avatar, user name, time and
 * text. init() creates and styles every child view from IPConstants keys, then starts a background
 * HTTP GET for the comments URL built from content_id, section_id, user_id and instance. The
 * parsed UserCommentWrapper is handed to setComments() on the UI thread. setComments() fills the
 * cached child views and reveals the panel, or hides the panel or the whole widget when nothing
 * usable came back. update() repeats only the download and reuses the existing views, so the ids
 * and the activity must be set before init(), and the click setters only take effect after it.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;

public class UserCommentsView extends LinearLayout {
    /**
     * Request parameters for the comments URL; they start as empty strings and are read each time
     * init() or update() builds the URL, so a change only takes effect on the next of those calls.
     */
    private String content_id = "", section_id = "", user_id = "", instance = "";
    /**
     * Child views are kept in fields because setComments() writes into them later and the click
     * setters attach to them; they stay null until init() runs, and a second init() replaces them
     * with new instances.
     */
    private TextView timeLabel, username, comment, countView, comment_label;
    private LinearLayout wrapper, commentContainer;
    private ImageView time_icon, icon;
    private CircularImageView userImage;
    private Activity activity;
    private RelativeLayout infoContainerView, headerContainer;
    private Button commentAction;
    /**
     * container_background holds the panel color that init() computes from the background color
     * and alpha keys.
     */
    private int container_background, header_background;
    /**
     * Parsed button style whose selected background color paints the header row.
     */
    private StyleModel header_style_b;
    /**
     * The constructors only delegate to LinearLayout; no child views exist until init() is called.
     */
    public UserCommentsView(Context context) {
        super(context);
    }

    public UserCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserCommentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * removeAllViews() first drops children from any earlier call, so calling init() again
     * rebuilds the widget instead of stacking a second header and panel.
     */
    public void init() {
        removeAllViews();

        setOrientation(VERTICAL);
        headerContainer = getHeaderContainer();
        // The header color comes from the selected background of the "customButton_default_style"
        // button style rather than from a comments-view key.
        String header_style=IPConstants.getKeySafely("customButton_default_style");
        header_style_b=StyleJSONParser.getButtonStyleMap(header_style);
        headerContainer.setBackgroundColor(ColorParser.parseColor(header_style_b.getSelected_first_bgcolor()));
        // The icon and the button must be created before the count view, because
        // addCommentsCountView reads their ids through the icon and commentAction fields; with the
        // order reversed those fields would still be null and the call would throw
        // NullPointerException.
        addCommentsIconView(headerContainer);
        addCommentButton(headerContainer);
        addCommentsCountView(headerContainer, icon.getId(), commentAction.getId());

        String container_color_s=IPConstants.getKeySafely("app_std_comments_view_background");
        String container_alpha_s=IPConstants.getKeySafely("app_std_comments_view_background_alpha");
        // If the alpha key is missing or not a number, the exception is swallowed and 0.0f is what
        // reaches ColorParser.
        float container_alpha=0.0f;
        try{
            container_alpha=Float.parseFloat(container_alpha_s);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }catch (Exception ex){
        }
        container_background = ColorParser.parseColor(container_color_s,container_alpha);
        commentContainer = getCommentContainer();
        commentContainer.setBackgroundColor(container_background);

        infoContainerView = getInfoContainerView();
        TextView commentLabel = getCommentLabel();

        // The label is added first, so in the vertical panel it sits above the avatar row.
        commentContainer.addView(commentLabel);
        commentContainer.addView(infoContainerView);

        // The header is added before the panel so it appears on top; the panel itself stays GONE
        // until setComments() finds a comment to show.
        addView(headerContainer);
        addView(commentContainer);

        String url = UrlsFactory.getUserComments(user_id, section_id, instance, content_id,"","1");
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        HttpBackgroundThread backgroundThread = new HttpBackgroundThread(activity, urls, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onImageDownloadComplete(ResponseObject response, int url_array_id, int actual_pos, Class<?> cls, String url_string, String transmType) {

            }

            @Override
            public void onJSONDownloadListener(ResponseObject response, Class<?> cls, String url, String transmType) {
                // Runs on the download thread; the response is parsed into the class given to
                // setCls below, and any other result, or a wrapper with a null or empty data
                // array, is ignored, leaving the view as init() built it.
                Object json = JSONParser.getInstance().parse(response.getInputStream(), cls);
                if (json instanceof UserCommentWrapper) {
                    final UserCommentWrapper comments = (UserCommentWrapper) json;
                    if (comments != null && comments.getData() != null && comments.getData().length > 0) {
                        // The update is posted only while the activity is alive, so a response
                        // arriving after the screen closed never touches the views.
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setComments(comments);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onError(ResponseObject response, Class<?> cls, String transmType) {

            }
        });
        // The request is fully configured before the thread starts; setCls decides the class
        // passed to the listener as cls.
        backgroundThread.setReq_mode("GET");
        backgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        backgroundThread.setCls(UserCommentWrapper.class);
        // The request runs on a separate thread, so init() returns before the listener is invoked.
        new Thread(backgroundThread).start();
    }

    /**
     * Attaches the listener to the header's comment button; a null listener, or a call before
     * init() has created the button, is ignored, and init() running again discards it with the old
     * button.
     */
    public void setOnCommentClickListener(OnClickListener onClickListener) {
        if (commentAction != null)
            if (onClickListener != null)
                commentAction.setOnClickListener(onClickListener);
    }

    /**
     * The same listener goes on both the header row and the comment panel so taps on either area
     * reach it; like the button setter, it ignores null and does nothing before init().
     */
    public void setOnViewClickListener(OnClickListener onClickListener) {
        if (commentContainer != null)
            if (onClickListener != null)
                commentContainer.setOnClickListener(onClickListener);
        if (headerContainer != null)
            if (onClickListener != null)
                headerContainer.setOnClickListener(onClickListener);
    }


    /**
     * Full-width RelativeLayout so the header children can be placed by alignment rules; unlike
     * most builders here it uses the activity rather than getContext() for the padding conversion.
     */
    private RelativeLayout getHeaderContainer() {
        int padding = Utils.pxToDP(12, getActivity());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout infoContainer = new RelativeLayout(getContext());
        infoContainer.setLayoutParams(params);
        infoContainer.setPadding(padding, padding, padding, padding);
        return infoContainer;
    }

    /**
     * Vertical panel holding the label and the latest-comment row; it is created GONE and only
     * setComments() makes it visible.
     */
    private LinearLayout getCommentContainer() {
        int padding = Utils.pxToDP(12, getActivity());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout infoContainer = new LinearLayout(getContext());
        infoContainer.setOrientation(VERTICAL);
        infoContainer.setLayoutParams(params);
        infoContainer.setPadding(padding, padding, padding, padding);
        // Every touch listener in this class returns false, so none consumes events and taps still
        // reach normal click handling such as the listener set through setOnViewClickListener.
        infoContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        infoContainer.setVisibility(GONE);
        return infoContainer;
    }


    /**
     * Bare full-width RelativeLayout; getInfoContainerView later edits its LinearLayout params to
     * add a top margin.
     */
    private RelativeLayout getInfoContainer() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout infoContainer = new RelativeLayout(getContext());
        infoContainer.setLayoutParams(params);
        return infoContainer;
    }


    /**
     * The avatar is pinned to the left edge with a 40 size and 6 margins, both passed through
     * Utils.pxToDP; its id 5000 is what the username and comment views use to place themselves to
     * its right.
     */
    private void addUserImageView(RelativeLayout container) {
        int size = Utils.pxToDP(40, getContext()), margins = Utils.pxToDP(6, getContext());
        RelativeLayout.LayoutParams userImageParams = new RelativeLayout.LayoutParams(size, size);
        userImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        userImageParams.setMargins(margins, margins, margins, margins);
        userImage = new CircularImageView(getContext());
        userImage.setLayoutParams(userImageParams);
        userImage.setId(5000);
        userImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        container.addView(userImage);
    }

    /**
     * Italic label shown above the latest comment, colored from the label color key and worded
     * from the std_last_comment_label string.
     */
    private TextView getCommentLabel() {
        RelativeLayout.LayoutParams userImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        userImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        userImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int textColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_label_color"), Color.BLACK);
        comment_label = new TextView(getContext());
        comment_label.setTextColor(textColor);
        comment_label.setTypeface(null, Typeface.ITALIC);
        comment_label.setText(getContext().getApplicationContext().getResources().getString(R.string.std_last_comment_label));
        comment_label.setLayoutParams(userImageParams);
        comment_label.setId(15000);
        comment_label.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return comment_label;
    }

    /**
     * Order matters here: the avatar and time row must exist before addUsernameView and
     * addCommentView read the userImage and wrapper ids, and the username view must exist before
     * addCommentView reads its id.
     */
    private RelativeLayout getInfoContainerView() {
        RelativeLayout infoContainer = getInfoContainer();
        // The cast holds because getInfoContainer assigned the LinearLayout params this class
        // inherits; the margin spaces the row from the label above it in the panel.
        LayoutParams params = (LayoutParams) infoContainer.getLayoutParams();
        params.topMargin = Utils.pxToDP(6, getContext());
        infoContainer.setBackgroundColor(Color.TRANSPARENT);
        addUserImageView(infoContainer);
        addTimeView(infoContainer);
        addUsernameView(infoContainer, userImage.getId(), wrapper.getId());
        addCommentView(infoContainer, userImage.getId(), wrapper.getId(), username.getId());
        infoContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return infoContainer;
    }

    /**
     * A 20-size Font Awesome comments glyph pinned left and vertically centered in the header,
     * tinted from the icon color key.
     */
    private void addCommentsIconView(RelativeLayout container) {
        int iconSize = Utils.pxToDP(20, getContext());
        RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        icon_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        icon_params.addRule(RelativeLayout.CENTER_VERTICAL);
        icon = new ImageView(getContext());
        icon.setLayoutParams(icon_params);
        IconDrawable icond = new IconDrawable(getContext(), Iconify.IconValue.fa_comments);
        int icond_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_icon_color"), Color.BLACK);
        icond.color(icond_color);
        icon.setImageDrawable(icond);
        container.addView(icon);
    }

    /**
     * parentLeft and parentRight are the ids of the views the count must sit right of and left of,
     * keeping it between icon and button, with a 32 left margin; its text stays empty until
     * setComments() sets it.
     */
    private void addCommentsCountView(RelativeLayout container, int parentLeft, int parentRight) {
        int padding = Utils.pxToDP(32, getContext());
        int title_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_title_color"), Color.BLACK);
        RelativeLayout.LayoutParams countViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        countViewParams.addRule(RelativeLayout.LEFT_OF, parentRight);
        countViewParams.addRule(RelativeLayout.RIGHT_OF, parentLeft);
        countViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        countViewParams.setMargins(padding, 0, 0, 0);
        countView = new TextView(getContext());
        countView.setTextColor(title_color);
        countView.setId(8000);
        countView.setLayoutParams(countViewParams);
        container.addView(countView);
    }

    /**
     * Builds the right-aligned horizontal time row; its id 20000 anchors the username's right edge
     * and the comment's top.
     */
    private void addTimeView(RelativeLayout container) {
        int padding = Utils.pxToDP(3, getContext());
        int icon_size = Utils.pxToDP(12, getContext());
        wrapper = new LinearLayout(getContext());
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wrapperParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        wrapper.setLayoutParams(wrapperParams);
        wrapper.setId(20000);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(icon_size, icon_size);

        // The time text and the clock glyph share the txt color key so they always match.
        int text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_txt_color"), Color.BLACK);
        time_icon = new ImageView(getContext());
        time_icon.setLayoutParams(iconParams);
        time_icon.setId(13000);
        time_icon.setImageDrawable(new IconDrawable(getContext(), Iconify.IconValue.fa_clock_o).color(text_color));
        time_icon.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        LinearLayout.LayoutParams timeLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeLabel = new TextView(getContext());
        timeLabel.setTextColor(text_color);
        timeLabel.setPadding(padding, 0, padding, 0);
        timeLabel.setId(2000);
        timeLabel.setLayoutParams(timeLabelParams);
        timeLabel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The label is added before the icon, so the clock glyph follows the time text.
        wrapper.addView(timeLabel);
        wrapper.addView(time_icon);
        container.addView(wrapper);
    }

    /**
     * The username stretches between the avatar on its left and the time row on its right, given
     * by their ids.
     */
    private void addUsernameView(RelativeLayout container, int parentLeftId, int parentRightId) {
        int text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_usr_name_color"), Color.BLACK);
        RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        usernameParams.addRule(RelativeLayout.LEFT_OF, parentRightId);
        usernameParams.addRule(RelativeLayout.RIGHT_OF, parentLeftId);
        username = new TextView(getContext());
        username.setTextColor(text_color);
        username.setId(13000);
        username.setLayoutParams(usernameParams);
        username.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        container.addView(username);
    }

    /**
     * The comment goes right of the view whose id comes first (the avatar) and below the one whose
     * id comes second (the time row), and is cut to two lines with a trailing ellipsis.
     */
    private void addCommentView(RelativeLayout container, int parentLeftId, int parentRightId, int parentTopId) {
        int text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_txt_color"), Color.BLACK);
        RelativeLayout.LayoutParams commentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        commentParams.addRule(RelativeLayout.RIGHT_OF, parentLeftId);
        commentParams.addRule(RelativeLayout.BELOW, parentRightId);
        comment = new TextView(getContext());
        comment.setTextColor(getContext().getApplicationContext().getResources().getColor(android.R.color.black));
        comment.setMaxLines(2);
        comment.setEllipsize(TextUtils.TruncateAt.END);
        comment.setId(3000);
        comment.setLayoutParams(commentParams);
        // The configured text color replaces the black set a few lines above.
        comment.setTextColor(text_color);
        comment.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        container.addView(comment);
    }

    /**
     * The button is pinned to the header's right edge with black 13sp text as defaults; the
     * "app_std_comments_view_button" style then swaps in a state drawable built from its normal
     * and selected colors plus its font color.
     */
    private void addCommentButton(RelativeLayout container) {
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        commentAction = new Button(getContext());
        commentAction.setId(4000);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        commentAction.setLayoutParams(buttonParams);
        commentAction.setText(R.string.std_comment);
        commentAction.setTextColor(Color.BLACK);
        commentAction.setTextSize(13);
        try{
            String comment_button=IPConstants.getKeySafely("app_std_comments_view_button");
            StyleModel post_button_style=StyleJSONParser.getButtonStyleMap(comment_button);

            StateListDrawable drawable= Utils.getButtonStateDrawable(Utils.parseColorFromString(post_button_style.getFirstBgcolor()),Utils.parseColorFromString(post_button_style.getSelected_first_bgcolor()));
            commentAction.setBackgroundDrawable(drawable);
            int comment_action_text_color=ColorParser.parseColor(post_button_style.getFont().getColor(), Color.BLACK);
            commentAction.setTextColor(comment_action_text_color);
        }catch(Exception e){
            e.printStackTrace();
        }
        container.addView(commentAction);

    }

    /**
     * A null wrapper or a null or empty count hides the whole widget, header included; otherwise
     * the header reads the user_comments_label string followed by the count in parentheses, so a
     * count of "5" appends "(5)". The activity must be set, since both visible branches call
     * activity.runOnUiThread.
     */
    public void setComments(UserCommentWrapper comments) {
        if (comments != null && comments.getCount() != null && comments.getCount().length() > 0) {
            final String comments_count = comments.getCount();
            final String commentLabeL = getContext().getApplicationContext().getResources().getString(R.string.user_comments_label) + "(" + comments_count + ")";
            UserCommentWrapper.UserCommentModel [] data=comments.getData();
            UserCommentWrapper.UserCommentModel userCommentModel;
            // The first entry of data is preferred; getLast_comment() is only consulted when data
            // is null or empty, which cannot happen on calls from the download listeners because
            // they filter those responses out.
            if(data!=null&&data.length>0){
                userCommentModel=data[0];
            }else{
                userCommentModel=comments.getLast_comment();
            }
            if (userCommentModel != null) {
                UserCommentWrapper.Replies replies = userCommentModel.getReplies();
                UserCommentWrapper.UserCommentModel last_comment = userCommentModel;
                // When the chosen comment has a last reply with no error, the reply is displayed
                // instead: a comment by A with a valid reply by B shows B's name, text, picture
                // and time.
                if (replies != null) {
                    UserCommentWrapper.UserCommentModel last_reply = replies.getLast_reply();
                    if (last_reply != null && last_reply.getError() == null) {
                        last_comment = last_reply;
                    }
                }
                // Values are copied into finals here so the posted Runnable can capture them.
                final String name = last_comment.getName();
                final String comment_txt = last_comment.getText();
                final String userImageUrl = last_comment.getPicture();
                final String time_ago = last_comment.getTime_ago();
                // Posting lets a direct caller use setComments() from any thread; when the call
                // already comes from the UI thread, the update simply runs on a later pass of the
                // main loop.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentContainer.setVisibility(VISIBLE);
                        countView.setText(commentLabeL);
                        comment.setText(comment_txt);
                        userImage.loadImage(userImageUrl);
                        username.setText(name);
                        timeLabel.setText(time_ago);
                    }
                });
            } else {
                // With a count but no comment to show, the panel is hidden and the header shows
                // the error label in place of the count.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentContainer.setVisibility(GONE);
                        countView.setText(getContext().getApplicationContext().getResources().getString(R.string.user_comments_error_label));
                    }
                });

            }
        } else {
            // Unlike the branches above, this runs directly on the calling thread.
            setVisibility(GONE);
        }
    }

    /**
     * gets the content id of the comments
     */
    public String getContent_id() {
        return content_id;
    }

    /**
     * set the content id we want to receive comments from
     */
    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public String getSection_id() {
        return section_id;
    }

    public void setSection_id(String section_id) {
        this.section_id = section_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The activity is used by the download thread, by the UI-thread posts in setComments() and as
     * the context for the header and panel padding.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fetches the comments again with the current ids and pushes them into the existing views
     * through setComments(), without rebuilding anything, so init() must have run first.
     * Exceptions while building or starting the request are printed and ignored; the download runs
     * on its own thread, and the response is filtered exactly as in init().
     */
    public void update() {
        try {
            String url = UrlsFactory.getUserComments(user_id, section_id, instance, content_id,"","1");
            ArrayList<String> urls = new ArrayList<>();
            urls.add(url);
            HttpBackgroundThread backgroundThread = new HttpBackgroundThread(activity, urls, new HttpBackgroundThread.OnDownloadListener() {
                @Override
                public void onImageDownloadComplete(ResponseObject response, int url_array_id, int actual_pos, Class<?> cls, String url_string, String transmType) {

                }

                @Override
                public void onJSONDownloadListener(ResponseObject response, Class<?> cls, String url, String transmType) {
                    Object json = JSONParser.getInstance().parse(response.getInputStream(), cls);
                    if (json instanceof UserCommentWrapper) {
                        final UserCommentWrapper comments = (UserCommentWrapper) json;
                        if (comments != null && comments.getData() != null && comments.getData().length > 0) {
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setComments(comments);
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onError(ResponseObject response, Class<?> cls, String transmType) {

                }
            });
            backgroundThread.setReq_mode("GET");
            backgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
            backgroundThread.setCls(UserCommentWrapper.class);
            new Thread(backgroundThread).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
