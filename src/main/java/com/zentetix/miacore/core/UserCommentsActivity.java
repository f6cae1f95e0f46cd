/*
 * Shows a paged list of user comments for one content item, or for one reply thread, and lets a
 * logged-in user post, reply to, delete or report comments. onCreate reads the content, section
 * and thread ids from the intent, styles the views from app settings, and starts the first GET of
 * the comments URL. Every request goes through HttpBackgroundThread with a string tag, and
 * onJSONDownloadListener dispatches on the parsed type and that tag. A comments page tagged "load"
 * is appended, any other page replaces the list, and a successful post, reply or delete triggers a
 * reload from api_url. Reply state lives in reply_mode, replty_to and comment_thread_id, which the
 * action dialog sets and a successful reply or a tap on the reply banner clears.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;
import com.rockerhieu.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as the OnDownloadListener for its own comment loads, posts, replies, deletes and recipient
 * lookups; report-abuse requests use a separate anonymous listener instead, so their results never
 * reach onJSONDownloadListener.
 */
public class UserCommentsActivity extends ZenteTixActivity implements HttpBackgroundThread.OnDownloadListener {


    /**
     * Intent extra keys read in onCreate and filled by showAllMessage when it opens a thread in a
     * new instance of this screen; THREAD_ID and SECTION_ID also have the fallback keys "id" and
     * "ctrl".
     */
    public static String CONTENT_ID       = "content_id";
    public static String SECTION_ID       = "section_id";
    public static String API_URL          = "api_url";
    public static String THREAD_ID        = "threadid";
    public static String THREAD_NAME      = "threadname";
    /**
     * Any non-empty value under this key makes showKeyboardIfNeeded ask for the soft keyboard when
     * the screen opens.
     */
    public static String SHOW_KEYBOARD    = "show_keyboard";

    private RelativeLayout comment_wrapper;
    /**
     * Points at the latest load, post, reply, delete or report request; every new request replaces
     * the reference, so only the most recent one is reachable from here.
     */
    private HttpBackgroundThread httpBackgroundThread;

    private String content_id;
    private String section_id;
    private String api_url;
    /**
     * Filled by loadSettings and applied to the views in onCreate, so loadSettings has to run
     * before any view is styled or these stay 0.
     */
    private int reload_header_color;
    private int header_text_color;
    private int comment_bar_color;
    private int comment_text_box_color;
    private JSONObject app_std_comments_view_button;

    private LinearLayout reload_button;

    /**
     * Starts as an empty wrapper so that pages tagged "load" can be appended to it; a response
     * with any other tag replaces it with the freshly parsed wrapper.
     */
    private UserCommentWrapper comments = new UserCommentWrapper();
    private ImageView reload_icon;
    private TextView reload_text;
    private LinearLayout header;
    private ListView comments_list;
    private ImageView send_comment;
    private EmojiconEditText comment;
    private TextView label_reload;

    /**
     * Created with no data; onJSONDownloadListener hands it the current comments after every
     * parsed response.
     */
    private UserCommentsListAdapter commentsAdapter;

    private LinearLayout replyLabelWrapper;
    private ImageView location_button;
    /**
     * One shared action menu for a tapped comment; onCreate wires its reply, show-all, report and
     * delete actions, and each action dismisses it.
     */
    private UserActionDialog userActionDialog;
    private String show_keyboard;
    /**
     * Empty means the screen shows top-level comments; non-empty means it shows one thread, which
     * narrows the list URL and changes what the send button posts. onCreate guarantees it is never
     * null afterwards.
     */
    private String threadId ="";
    private StyleModel post_button_style;
    /**
     * Marker tints for comment location sharing, chosen by whether the setting is on.
     */
    private int not_selected_location_color;
    private int selected_location_color;
    private TextView errorView;
    /**
     * Reply state: reply_mode is true while a reply is being composed, replty_to holds the unique
     * id of the comment being answered and comment_thread_id its thread. All three are set
     * together by the reply action and cleared together when the reply succeeds or the banner is
     * tapped.
     */
    private boolean reply_mode = false;
    private String comment_thread_id = "";
    private String replty_to = "";
    private TextView label_reply;
    /**
     * Kept apart from httpBackgroundThread so a name lookup can be cancelled without touching a
     * comment request that may still be running.
     */
    private HttpBackgroundThread httpBackgroundThreadGetRecipient;
    private String title_name = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Controllo che ci siano i setting
        if(IPConstants.app_settings==null){
            // Missing settings are only logged as a stack trace here; onCreate carries on either
            // way.
            try {
                throw new Exception(" appSettings is null after getAllSettings!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Controllo che ci siano i setting
        IPConstants.getKeySafely("app_std_comments_view_button");

        // Recupero l' id del contenuto, della sezione e del thread
        content_id              = getIntent().getExtras().getString(CONTENT_ID);
        section_id              = getIntent().getExtras().getString(SECTION_ID);
        threadId                = getIntent().getExtras().getString(THREAD_ID);

        // Thread and section ids may arrive under other keys: when THREAD_ID is null or empty the
        // "id" extra is used, and when SECTION_ID is null or empty the "ctrl" extra is used.
        if(threadId==null || threadId.length()==0)
            threadId  = getIntent().getExtras().getString("id");

        if(section_id==null || section_id.length()==0)
            section_id = getIntent().getExtras().getString("ctrl");

        // Forced to non-null because the send button and launchReply call threadId.length()
        // without checking for null.
        if(threadId==null)
            threadId="";

        // Read before init() so the toolbar title can use it; init falls back to "Commenti" when
        // it is null or empty.
        title_name = getIntent().getExtras().getString(THREAD_NAME);
        show_keyboard           = getIntent().getExtras().getString(SHOW_KEYBOARD);

        // Imposto il titolo della toolbar
        init();

        // Settaggio del content
        setContentView(R.layout.usr_comments_layout,R.id.usr_container);


        // Si caricano i settaggi
        loadSettings();

        errorView       = (TextView) findViewById(R.id.errorView);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.usr_container);
        // Background image from app_std_comments_bg, falling back to main_bg when the first lookup
        // returns null; if both are null the container is given a null background drawable.
        BitmapDrawable mdw = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_comments_bg"), getActivity());

        // Check settings
        if(mdw==null)
            mdw = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), getActivity());

        layout.setBackgroundDrawable(mdw);

        // Icona di ricarica commenti
        reload_icon     = (ImageView) findViewById(R.id.icon);

        // Location button
        location_button = (ImageView) findViewById(R.id.location_button);

        // Parsed once here and reused by the toggle listener below, so both colors must be ready
        // before the first tap.
        not_selected_location_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_location_icon_color"));
        selected_location_color= ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_location_icon_color_on"));

        // The marker's tag stores the current on/off state as a Boolean; the click listener reads
        // it back to decide which way to toggle, so both branches must set it.
        if(SettingsManager.getInstance().is_comment_location_active())
        {
            location_button.setImageDrawable (new IconDrawable(mContext, Iconify.IconValue.fa_map_marker).color(selected_location_color));
            location_button.setTag(true);
        }
        else
        {
            location_button.setImageDrawable (new IconDrawable(mContext, Iconify.IconValue.fa_map_marker).color(not_selected_location_color));
            location_button.setTag(false);
        }

        location_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean location_status = false;

                // Inverts the stored state: a tag of false turns location on, a tag of true turns
                // it off.
                if((Boolean) v.getTag()==false)
                {
                    location_status = true;
                }
                else
                    location_status = false;

                if(location_status)
                {
                    location_button.setImageDrawable(new IconDrawable(mContext,Iconify.IconValue.fa_map_marker).color(selected_location_color));
                    location_button.setTag(true);

                    // The first-time flag is cleared only in the off branch, so the "on" snackbar
                    // shows on every switch-on until the user has switched location off once;
                    // after that neither snackbar appears.
                    if(SettingsManager.getInstance().is_comment_location_first_time()) {
                        UXUtils.showSimpleSnackBar(UserCommentsActivity.this,mContext.getResources().getString(R.string.user_comments_location_on));
                    }
                }
                else
                {
                    location_button.setImageDrawable (new IconDrawable(mContext, Iconify.IconValue.fa_map_marker).color(not_selected_location_color));
                    location_button.setTag(false);

                    if(SettingsManager.getInstance().is_comment_location_first_time()){
                        UXUtils.showSimpleSnackBar(UserCommentsActivity.this,mContext.getResources().getString(R.string.user_comments_location_off));
                        SettingsManager.getInstance().set_comment_location_first_time(false);
                    }
                }

                // Persisted choice read later by launchReply and launchPostCommentsRequest to send
                // show_position as "1" or "0".
                SettingsManager.getInstance().set_comment_location_active(location_status);

            }
        });

        // textView di ricarica commenti
        reload_text = (TextView) findViewById(R.id.reload_text);

        // Pulsante di ricarica commenti
        reload_button = (LinearLayout) findViewById(R.id.reaload_button);

        // Header con i commenti
        header = (LinearLayout) findViewById(R.id.header);

        // TextView di ricarica commenti
        label_reload = (TextView) findViewById(R.id.label);

        reload_icon.setImageDrawable(new IconDrawable(mContext,Iconify.IconValue.fa_repeat));

        // Color settings
        reload_button.setBackgroundColor(reload_header_color);
        // reload_header_color and header_text_color come from loadSettings, which has already run
        // at this point; the load-more bar and the header share one background color.
        reload_text.setTextColor(header_text_color);
        label_reload.setTextColor(header_text_color);
        header.setBackgroundColor(reload_header_color);

        // Wrapper delle label riguardanti le reply
        replyLabelWrapper = (LinearLayout) findViewById(R.id.replyLabelWrapper);
        // The banner label shows "@name" for the comment being answered and, when tapped, cancels
        // reply mode.
        label_reply = (TextView) replyLabelWrapper.findViewById(R.id.replyLabel);
        int label_reply_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_comments_replyto_bgcolor"));

        label_reply.setBackgroundColor(label_reply_color);

        comment_wrapper = (RelativeLayout) findViewById(R.id.actionsWrapper);
        // comment_bar_color already carries the alpha that loadSettings read from
        // app_std_comments_comment_bar_alpha.
        comment_wrapper.setBackgroundColor(comment_bar_color);

        userActionDialog = new UserActionDialog(mContext);
        userActionDialog.setOnUserActionListener(new UserActionDialog.OnUserActionListener() {
            @Override
            public void onActionPressed(int action, final UserCommentWrapper.UserCommentModel comment, UserActionDialog dialog) {
                switch (action)
                {
                    // Rispondi
                    case UserActionDialog.ACTION_REPLY :
                    {
                        // Entering reply mode: the next send goes to launchReply with this
                        // comment's unique id and, unless the screen is already a thread, with
                        // this comment's thread id.
                        reply_mode=true;
                        comment_thread_id=comment.getThread_id();
                        replty_to=comment.getUniqueid();
                        replyLabelWrapper.setVisibility(View.VISIBLE);

                        String username = comment.getName();
                        // A comment without a name gets it from the server: launchGetRecipient
                        // fetches it, and the HashMap branch of onJSONDownloadListener writes
                        // "@name" into the label when it arrives. Until then the label keeps its
                        // earlier text.
                        if(username==null || username.length()==0) {
                            launchGetRecipient(getResources().getString(R.string.user_id),
                                    section_id,"0",
                                    content_id,
                                    SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN),
                                    replty_to);
                        }
                        else
                            label_reply.setText("@" + comment.getName());


                        // Tapping the banner discards the pending reply by clearing the same three
                        // fields the successful-reply path clears; the listener is set again on
                        // every reply action.
                        label_reply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                comment_thread_id="";
                                replty_to="";
                                reply_mode=false;
                                replyLabelWrapper.setVisibility(View.GONE);
                            }
                        });

                        // The dialog closes only after reply state and the banner are set, so the
                        // banner is already visible when the menu disappears.
                        dialog.dismiss();

                        break;
                    }

                    // Vedi tutto
                    case UserActionDialog.ACTION_SHOW_ALL :
                    {
                        showAllMessage(comment);
                        dialog.dismiss();
                        break;
                    }


                    // Segnala abuso
                    case UserActionDialog.ACTION_REPORT_ABUSE :
                    {
                        dialog.dismiss();

                        // Reporting needs a session token; without one the login screen is
                        // launched, but only while uiservice is bound, otherwise the tap does
                        // nothing.
                        String token = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);

                        if(token!=null && token.length()>0)
                        {

                            ReportAbuseDialog reportDialog = new ReportAbuseDialog(mContext);
                            // The comment travels as the dialog's tag and comes back in
                            // onReportListener, where the instanceof check guards the cast inside
                            // postReportAbuse.
                            reportDialog.setTag(comment);
                            reportDialog.setOnReportAbuseListener(new ReportAbuseDialog.OnReportAbuseListener() {
                                @Override
                                public void onReportListener(String message, Object tag, Dialog dialog) {
                                    dialog.dismiss();

                                    if(tag instanceof UserCommentWrapper.UserCommentModel)
                                       postReportAbuse(tag, message);
                                }

                                @Override
                                public void onCloseListener(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            });

                            reportDialog.show();
                        }
                        else
                        {
                            if(uiServiceBound)
                                uiservice.launchLoginActivity(false);
                        }
                        break;
                    }

                    // Elimina
                    case UserActionDialog.ACTION_DELETE :
                    {
                        dialog.dismiss();

                        // The confirmation is built on the UI thread; nothing is sent until its
                        // positive button is pressed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                                builder1.setTitle(getString(R.string.std_confirm));
                                builder1.setMessage(getString(R.string.user_message_delete));

                                builder1.setPositiveButton(getString(R.string.user_confirm_delete),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {

                                                // Delete

                                                String url = UrlsFactory.getPostUserComments();

                                                ArrayList<String> urls = new ArrayList<>();
                                                urls.add(url);

                                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                                // Delete is a POST to the same endpoint used for
                                                // posting, told apart by task=delete and identified
                                                // by the comment's uniqid, authenticated with token
                                                // and userid.
                                                BasicNameValuePair bs_token = new BasicNameValuePair("token", SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN));
                                                BasicNameValuePair bs_userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));
                                                BasicNameValuePair bs_uniqueid = new BasicNameValuePair("uniqid", comment.getUniqueid());
                                                BasicNameValuePair bs_task = new BasicNameValuePair("task", "delete");

                                                params.add(bs_uniqueid);
                                                params.add(bs_userid);
                                                params.add(bs_token);
                                                params.add(bs_task);

                                                httpBackgroundThread = new HttpBackgroundThread(UserCommentsActivity.this, urls, UserCommentsActivity.this);

                                                httpBackgroundThread.setReq_mode("POST");
                                                httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
                                                // The answer is parsed as a single UserCommentModel;
                                                // tag "delete" makes onJSONDownloadListener reload
                                                // the list from api_url when it carries no error
                                                // object.
                                                httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
                                                httpBackgroundThread.setPostParams(params);
                                                httpBackgroundThread.setShowDialog(true);
                                                httpBackgroundThread.setTag("delete");
                                                httpBackgroundThread.run();

                                                dialog.dismiss();
                                            }
                                        });

                                // The negative button only closes the dialog; no request is made.
                                builder1.setNegativeButton(getString(R.string.user_confirm_close),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                alert11.show();
                            }
                        });


                        break;
                    }

                    default:
                        break;
                }
            }
        });


        // Viene istanziata la classe di gestione del GPS
        gps = new GPSTracker(this);

        // Possibilità di cliccare sulla reply

        comments_list = (ListView) findViewById(R.id.comments_list);
        // Starts empty; setComments in onJSONDownloadListener supplies the data once the first
        // page is parsed.
        commentsAdapter = new UserCommentsListAdapter(mContext, null);
        comments_list.setAdapter(commentsAdapter);
        commentsAdapter.setOnCommentsAdapterListener(new UserCommentsListAdapter.OnCommentsAdapterListener() {
            @Override
            public void onShowAllClickListener(UserCommentWrapper.UserCommentModel reply) {

                showAllMessage(reply);

            }

            @Override
            public void onCommentClickListener(UserCommentWrapper.UserCommentModel comment) {

                userActionDialog.setComment(comment);
                // Replies are offered only when the settings of the loaded comments enable them.
                userActionDialog.setCanReply(comments.getSettings().isEnable_replies());
                userActionDialog.show();
            }
        });

        // Caricamento dei commenti
        String user_token = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);

        try {
            // The API_URL extra is optional; showAllMessage sets it to a comment's replies URL
            // when opening a thread.
            api_url = getIntent().getExtras().getString(API_URL);
        }catch (Exception e){

        }

        // Without an API_URL extra the first-page URL is built from the app's user id, the
        // section, instance "0", the content id and the current token.
        if(null==api_url || api_url.length()==0)
            api_url = UrlsFactory.getUserComments(getResources().getString(R.string.user_id), section_id, "0", content_id, user_token,"");

        // Inside a thread the URL is narrowed by appending the thread id, e.g. threadId "42" adds
        // "&thread_id=42"; this also applies to a URL taken from the intent.
        if (threadId != null && threadId.length() > 0){
            api_url = api_url + "&thread_id=" + threadId;
        }


        try {
            throw new Exception("Api url in intent is null , new url : "+api_url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> urls = new ArrayList<>();
        urls.add(api_url);

        // Tag "load" makes the response append to the still-empty wrapper and copy next, count and
        // settings from it.
        getComments(urls, "load");

        // Impostazioni della TextBox
        int comment_text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_text_color"));

        comment = (EmojiconEditText) findViewById(R.id.message);
        // The text box background is plain white; only its text color comes from settings.
        comment.setBackgroundColor(Color.WHITE);
        comment.setTextColor(comment_text_color);

        // impostaz. Del pulsante di invio
        View send_comment_bg =  findViewById(R.id.send_comment_bg);
        // The send button background uses the post button style's first background color for both
        // color arguments, so post_button_style must already be set by loadSettings.
        send_comment_bg.setBackgroundDrawable(Utils.getCustomDrawable(this,ColorParser.parseColor(post_button_style.getFirstBgcolor()),ColorParser.parseColor(post_button_style.getFirstBgcolor()),0,0.0f,999.0f,0.0f));
        send_comment = (ImageView) findViewById(R.id.send_comment);

        send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Sending needs a non-empty token. With one, the branch below picks the request:
                // inside a thread and not replying calls launchReply("0"), e.g. threadId "42"
                // posts thread_id 42 with replyto 0; reply mode calls launchReply(replty_to);
                // otherwise launchPostCommentsRequest makes a top-level post.
                String token = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);

                // If logged in
                if (token!=null && token.length()!=0)
                {
                    // Se non ho thread_id, se threadId==0, cioè non ho una thread corrente allora
                    // mi comporto con un comportamento standard e lancio la richiesta di post
                    if(threadId.length()>0 && reply_mode==false)
                        launchReply("0");
                    else
                    if(reply_mode)
                        launchReply(replty_to);
                    else
                        launchPostCommentsRequest();
                } // if logged in
                else {

                    if(uiServiceBound)
                        uiservice.launchLoginActivity(false);
                }
            }
        });

        // Falls back to "ffffff" when the send button color setting is null.
        String sendCommentButton = IPConstants.getKeySafely("app_std_comments_comment_bar_send_button_color") ;
        send_comment.setImageDrawable(new IconDrawable(mContext,Iconify.IconValue.fa_paper_plane).color(ColorParser.parseColor(
                sendCommentButton!=null?sendCommentButton:"ffffff"
        )));

        reload_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* animazione rotazione */
                Animation startRotateAnimation = AnimationUtils.loadAnimation(UserCommentsActivity.this.mContext, R.anim.loader_rotation);

                // The reload icon spins while the next page is fetched.
                reload_icon.setAnimation(startRotateAnimation);
                reload_icon.startAnimation(startRotateAnimation);

                // Controllo che abbia un valore il next
                if (comments!=null && comments.getNext()!=null)
                {

                    // Recupero l' url per i nuovi commenti.
                    ArrayList<String> urls = new ArrayList<>();
                    // The token is appended to the next URL by hand, so next URL N becomes
                    // N&token=T for a logged-in user; a guest fetches N unchanged.
                    String user_session = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);

                    String url = comments.getNext() ;

                    if(user_session!=null && user_session.length()>0)
                        url += "&token=" + user_session;

                    // api_url stays on the first page; later refreshes after post, reply or
                    // delete reload from the start.
                    urls.add(url);

                    httpBackgroundThread = new HttpBackgroundThread(UserCommentsActivity.this, urls, UserCommentsActivity.this);
                    httpBackgroundThread.setReq_mode("GET");
                    httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
                    httpBackgroundThread.setCls(UserCommentWrapper.class);
                    // Unlike getComments, loading more shows no progress dialog; tag "load"
                    // appends the page to comments and updates next.
                    httpBackgroundThread.setShowDialog(false);
                    httpBackgroundThread.setTag("load");
                    httpBackgroundThread.run();
                }
                else {

                    try {
                        // Reached when the load-more bar is tapped with no next link; only a stack
                        // trace is logged and no request is made.
                        throw new Exception(" LoadMoreCommentsView visible but next value is null");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Called last so the comment box already exists when showKeyboardIfNeeded clears its
        // focus.
        showKeyboardIfNeeded();
    }

    /**
     * Fetches the display name of the comment with the given unique id for the reply banner. A
     * lookup still alive from an earlier tap is asked to cancel first. The answer is parsed into a
     * HashMap and read by onJSONDownloadListener for its "name" entry.
     */
    private
    void launchGetRecipient(String userid,String section,String instance,String contentid,String token,String uniqueid)
    {
        // Se esiste un task in esecuzione
        if(httpBackgroundThreadGetRecipient != null &&
                !httpBackgroundThreadGetRecipient.isCancelled()){
            httpBackgroundThreadGetRecipient.cancel(true);
        }

        String url = UrlsFactory.getUserRecipient(userid,token,section,contentid,uniqueid);

        ArrayList<String> urls = new ArrayList<String>();
        urls.add(url);

        httpBackgroundThreadGetRecipient = new HttpBackgroundThread(UserCommentsActivity.this, urls, this);
        httpBackgroundThreadGetRecipient.setCls(HashMap.class);
        httpBackgroundThreadGetRecipient.setReq_mode("GET");
        httpBackgroundThreadGetRecipient.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        httpBackgroundThreadGetRecipient.setTag("recipient");
        httpBackgroundThreadGetRecipient.setShowDialog(true);
        httpBackgroundThreadGetRecipient.run();
    }

    /**
     * Sends a report for the given comment with the user's text through its own listener, so the
     * answer never reaches onJSONDownloadListener and never reloads the list. A parsed
     * UserCommentModel whose error has a non-empty message shows the failure text, any other
     * UserCommentModel shows the confirmation, and a transport error shows the HTTP code. tag must
     * be a UserCommentModel; the caller checks this.
     */
    private void postReportAbuse(final Object tag,String text) {

        final UserCommentWrapper.UserCommentModel comment_to_report = (UserCommentWrapper.UserCommentModel) tag;

        String url = UrlsFactory.getPostUserComments();

        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);

        // Reuses the httpBackgroundThread field, replacing whatever request it pointed at.
        httpBackgroundThread = new HttpBackgroundThread(activity, urls, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls, String url, String tag) {

                Object J_object = JSONParser.getInstance().parse(responseObject.getInputStream(), cls);

                if (J_object instanceof UserCommentWrapper.UserCommentModel) {

                    final UserCommentWrapper.UserCommentModel response = (UserCommentWrapper.UserCommentModel) J_object;
                    // An error object without a message, or with an empty one, is treated as
                    // success here.
                    if(response.getError()!=null && response.getError().getMessage()!=null && response.getError().getMessage().length()!=0)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                                builder1.setMessage(R.string.std_report_abuse_sent_error_message);
                                builder1.setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                alert11.show();
                            }
                        });
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                                builder1.setMessage(R.string.std_report_abuse_sent_message);
                                builder1.setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                alert11.show();
                            }
                        });

                    }
                }
            }

            @Override
            public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> cls, String url, String tag) {

            }

            @Override
            public void onError(final ResponseObject responseObject, Class<?> cls, String url) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                        // The raw HTTP code is the only text shown for a transport failure.
                        builder1.setMessage(responseObject.getHttpCode().toString());
                        builder1.setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                });
            }
        });

        httpBackgroundThread.setReq_mode("POST");
        httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
        httpBackgroundThread.setShowDialog(true);

        String userToken = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        BasicNameValuePair bs_contentid = new BasicNameValuePair("contentid", content_id);
        BasicNameValuePair bs_instance = new BasicNameValuePair("instance", "0");
        BasicNameValuePair bs_section = new BasicNameValuePair("section", section_id);
        // replyto carries the reported comment's unique id and thread_id its thread;
        // task=report_abuse tells this request apart from posts, replies and deletes sent to the
        // same URL.
        BasicNameValuePair bs_replyto = new BasicNameValuePair("replyto", comment_to_report.getUniqueid());
        BasicNameValuePair bs_task = new BasicNameValuePair("task", "report_abuse");
        BasicNameValuePair bs_thread_id = new BasicNameValuePair("thread_id", comment_to_report.getThread_id());
        BasicNameValuePair bs_token = new BasicNameValuePair("token", userToken);
        BasicNameValuePair bs_userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));
        BasicNameValuePair bs_text = new BasicNameValuePair("text", text);

        params.add(bs_contentid);
        params.add(bs_instance);
        params.add(bs_section);
        params.add(bs_replyto);
        params.add(bs_task);
        params.add(bs_thread_id);
        params.add(bs_token);
        params.add(bs_userid);
        params.add(bs_text);

        httpBackgroundThread.setPostParams(params);
        httpBackgroundThread.run();
    }

    /**
     * Opens a new instance of this screen for one comment's thread: the comment's text becomes the
     * title, its replies URL becomes API_URL and the thread id is taken from its last reply, so
     * the comment must have replies with a last reply. The new screen appends &thread_id to that
     * URL and sends its posts into that thread.
     */
    private void showAllMessage(UserCommentWrapper.UserCommentModel reply) {
        String text = reply.getText();
        String thread_id = reply.getReplies().getLast_reply().getThread_id();

        Intent showIntent = new Intent (UserCommentsActivity.this,UserCommentsActivity.class);
        showIntent.putExtra(UserCommentsActivity.CONTENT_ID, content_id);
        showIntent.putExtra(UserCommentsActivity.SECTION_ID, section_id);
        showIntent.putExtra(UserCommentsActivity.API_URL, reply.getReplies().getUrl());
        showIntent.putExtra(UserCommentsActivity.THREAD_ID, thread_id);
        showIntent.putExtra(UserCommentsActivity.THREAD_NAME, text);
        uiservice.launchActivity(showIntent);
    }


    /**
     * Recupero i commenti
     * @param urls
     */

    private void getComments(ArrayList<String> urls,String tag){

        if(httpBackgroundThread!=null) {
        }

        // Each call replaces httpBackgroundThread with a new GET that parses a UserCommentWrapper
        // and shows a progress dialog. The tag decides how onJSONDownloadListener merges it:
        // "load" appends to comments, any other value, such as the "" used after post, reply or
        // delete, replaces them.
        httpBackgroundThread = new HttpBackgroundThread(UserCommentsActivity.this, urls, UserCommentsActivity.this);
        httpBackgroundThread.setReq_mode("GET");
        httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        httpBackgroundThread.setCls(UserCommentWrapper.class);
        httpBackgroundThread.setShowDialog(true);
        httpBackgroundThread.setTag(tag);
        httpBackgroundThread.run();

        // Hidden right after the request starts; since post, reply and delete all end here once
        // they succeed, the keyboard closes after a send.
        Utils.hideSoftKeyboard(this);
    }

    /**
     * Reads the load bar, header, comment bar and text box colors and the post button style from
     * app settings into fields. onCreate calls it after setContentView and before any view is
     * styled, because those fields stay 0 or null until it runs.
     */
    private void loadSettings(){
        // Recupero i colori
        // loading bar color
        String      reload_button_color_s    = IPConstants.getKeySafely("app_std_comments_load_more_bar_bgcolor");
        String      header_text_color_s           = IPConstants.getKeySafely("app_std_comments_header_text_color");

        // Converto i colori
        reload_header_color   = ColorParser.parseColor(reload_button_color_s);
        header_text_color     = ColorParser.parseColor(header_text_color_s);

        //////////////////////////////

        String comment_bar_color_s = IPConstants.getKeySafely("app_std_comments_comment_bar_bgcolor");
        String comment_bar_alpha_s = IPConstants.getKeySafely("app_std_comments_comment_bar_alpha");

        // Alpha stays 0.0f when the setting is not a parseable number; that value is then passed
        // to ColorParser.parseColor along with the color string.
        float alpha = 0.0f;
        try {
            alpha = Float.parseFloat(comment_bar_alpha_s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        comment_bar_color = ColorParser.parseColor(comment_bar_color_s,alpha);

        ///////////////////////////////

        String comment_text_box_color_s = IPConstants.getKeySafely("app_std_comments_textbox_bgcolor");
        String comment_text_box_alpha_s = IPConstants.getKeySafely("app_std_comments_textbox_alpha");


         // Reset to 0.0f before parsing so that, when the text box alpha fails to parse, the
         // comment bar's alpha is not carried over.
         alpha = 0.0f;
        try {
            alpha = Float.parseFloat(comment_text_box_alpha_s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        comment_text_box_color = ColorParser.parseColor(comment_text_box_color_s,alpha);

        /// comment_post_button

        String comment_post_button = IPConstants.getKeySafely("app_std_comments_view_button");
        // The style parsed here is dereferenced in onCreate for the send button background.
        post_button_style = StyleJSONParser.getButtonStyleMap(comment_post_button);

    }

    /**
     * Posts the text in the comment box into a thread. replyto_s is "0" for a plain post into the
     * current thread or the unique id of the answered comment. thread_id is the screen's threadId
     * when set, else comment_thread_id from the reply action. An empty box sends nothing and
     * leaves reply mode on.
     */
    private void launchReply(String replyto_s){

        String comment_txt = comment.getText().toString();

        if(comment_txt ==null || comment_txt.length()==0)
            return;


        // Lancio la richiesta per post sul canale contextual ( accentrato )
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(UrlsFactory.getPostUserComments());

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        BasicNameValuePair bs_userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));

        BasicNameValuePair bs_token = new BasicNameValuePair("token", SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN));
        BasicNameValuePair bs_section = new BasicNameValuePair("section", section_id);
        BasicNameValuePair bs_contentid = new BasicNameValuePair("contentid", content_id);
        // Coordinates come from the GPSTracker created in onCreate and are sent whatever
        // show_position says.
        BasicNameValuePair bs_lat = new BasicNameValuePair("lat", gps.getLatitudeString());
        BasicNameValuePair bs_lng = new BasicNameValuePair("lng", gps.getLongitudeString());
        BasicNameValuePair bs_mess = new BasicNameValuePair("text", comment_txt);
        BasicNameValuePair bs_type = new BasicNameValuePair("type","comment");
        BasicNameValuePair bs_instance = new BasicNameValuePair("instance", "0");
        BasicNameValuePair bs_show_position;

        // show_position mirrors the persisted location toggle: "1" when on, "0" when off.
        if(SettingsManager.getInstance().is_comment_location_active())
            bs_show_position = new BasicNameValuePair("show_position", "1");
        else
            bs_show_position = new BasicNameValuePair("show_position", "0");

        BasicNameValuePair bs_reply_to = new BasicNameValuePair("replyto", replyto_s);

        // Se non è un reply ma un post diretto
        BasicNameValuePair bs_thread_id;
        if(threadId.length()>0)
            bs_thread_id = new BasicNameValuePair("thread_id",threadId);
        else
            bs_thread_id= new BasicNameValuePair("thread_id",comment_thread_id);


        params.add(bs_userid);
        params.add(bs_token);
        params.add(bs_section);
        params.add(bs_contentid);
        params.add(bs_lat);
        params.add(bs_lng);
        params.add(bs_mess);
        params.add(bs_type);
        params.add(bs_thread_id);
        params.add(bs_reply_to);
        params.add(bs_instance);
        params.add(bs_show_position);

        httpBackgroundThread = new HttpBackgroundThread(this, urls, UserCommentsActivity.this);
        httpBackgroundThread.setReq_mode("POST");
        httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
        httpBackgroundThread.setPostParams(params);
        httpBackgroundThread.setShowDialog(true);
        // Tag "reply" makes onJSONDownloadListener clear reply mode and reload the list once the
        // server returns a model without an error object.
        httpBackgroundThread.setTag("reply");
        httpBackgroundThread.run();

        // The box is cleared as soon as the request is started, before any answer arrives.
        comment.getText().clear();

    }

    /**
     * Posts the box text as a new top-level comment with thread_id "0" and, unlike launchReply, no
     * replyto or instance fields. gps is created here if it is still null, and empty text sends
     * nothing.
     */
    private void launchPostCommentsRequest(){

        if(gps==null)
            gps = new GPSTracker(mContext);

        String comment_txt = comment.getText().toString();

        if(comment_txt ==null || comment_txt.length()==0)
            return;


        // Lancio la richiesta per post sul canale contextual ( accentrato )
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(UrlsFactory.getPostUserComments());

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        BasicNameValuePair bs_userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));
        BasicNameValuePair bs_token = new BasicNameValuePair("token", SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN));
        BasicNameValuePair bs_section = new BasicNameValuePair("section", section_id);
        BasicNameValuePair bs_contentid = new BasicNameValuePair("contentid", content_id);
        BasicNameValuePair bs_lat = new BasicNameValuePair("lat", gps.getLatitudeString());
        BasicNameValuePair bs_lng = new BasicNameValuePair("lng", gps.getLongitudeString());
        BasicNameValuePair bs_mess = new BasicNameValuePair("text", comment_txt);

        BasicNameValuePair bs_type = new BasicNameValuePair("type","comment");
        BasicNameValuePair bs_thread_id = new BasicNameValuePair("thread_id", "0");

        BasicNameValuePair bs_show_position;

        if(SettingsManager.getInstance().is_comment_location_active())
            bs_show_position = new BasicNameValuePair("show_position", "1");
        else
            bs_show_position = new BasicNameValuePair("show_position", "0");

        params.add(bs_userid);
        params.add(bs_token);
        params.add(bs_section);
        params.add(bs_contentid);
        params.add(bs_lat);
        params.add(bs_lng);
        params.add(bs_mess);
        params.add(bs_type);
        params.add(bs_thread_id);
        params.add(bs_show_position);

        this.httpBackgroundThread = new HttpBackgroundThread(this, urls, UserCommentsActivity.this);

        // Tag "post" makes a successful answer reload the first page from api_url, replacing the
        // loaded pages.
        httpBackgroundThread.setTag("post");
        httpBackgroundThread.setReq_mode("POST");
        httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
        httpBackgroundThread.setPostParams(params);
        httpBackgroundThread.setShowDialog(true);
        httpBackgroundThread.run();

        comment.getText().clear();
    }

    @Override
    protected
    void onDestroy()
    {
        // Nav text is disabled when the settings lack app_navbar_uses_logo or its value is "YES"
        // in any letter case; any other value leaves it alone.
        if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo")
                ||
                IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("YES")==0)
            disableNavText();

        super.onDestroy();
    }


    /**
     * Inizializza l'action bar
     */

    private void init(){

        // Impostazione del colore
        String color_S = IPConstants.getKeySafely("app_navbar_icons_color");
        // Sets the toolbar title in the navbar icon color. It runs before setContentView and
        // loadSettings, so it may only use values read earlier in onCreate, such as title_name.
        int headerTC = ColorParser.parseColor(color_S);

        if(title_name!=null && title_name.length()>0)
            ableNavTextColor(title_name, headerTC);
        else
            ableNavTextColor("Commenti", headerTC);

        hideProgressDialog();

    }

    private void showKeyboardIfNeeded() {

        // Any non-empty SHOW_KEYBOARD value counts, whatever its content; the window is told to
        // show the keyboard and the comment box then clears its focus.
        if(show_keyboard!=null && show_keyboard.length()>0) {
            // show keyboard:
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            comment.clearFocus();
        }
    }

    /**
     * Left empty; the layout is set in onCreate through setContentView with the container id.
     */
    @Override
    @Deprecated
    public
    void onCreateContentView() {

    }

    @Override
    public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls, String url, String tag) {

        // Single entry point for every response whose request used this activity as listener. The
        // body is parsed into the class the request named and handled by type: a
        // UserCommentWrapper is a comments page, a HashMap is a recipient lookup, and a
        // UserCommentModel is the result of a post, reply or delete.
        Object J_object = JSONParser.getInstance().parse(responseObject.getInputStream(), cls);

        // Se il JSON parser è stato in grado di parsare i commenti.
        if (J_object instanceof UserCommentWrapper)
        {
            // Example: the first load, tagged "load", of 20 comments appends them to the empty
            // wrapper; the reload after a post, tagged "", replaces the whole wrapper with the new
            // first page.
            UserCommentWrapper newComments = (UserCommentWrapper) J_object;

            // A page with data hides the error view and shows the list; an empty page does the
            // opposite and leaves comments as they were.
            if ( newComments != null && newComments.getData()!=null && newComments.getData().length>0 ) {

                // Rendo visibile la lista
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorView.setVisibility(View.GONE);
                        comments_list.setVisibility(View.VISIBLE);
                    }
                });

                // Sorted as it arrives, before it is appended or swapped in.
                newComments.orderComments();

                // Se mi sono arrivati nuovi commenti
                if(tag.compareToIgnoreCase("load")==0) {

                    // Aggiungo i nuovi ai vecchi
                    comments.addCommentArray(newComments.getData());

                    // Setto il link di "next"
                    comments.setNext(newComments.getNext());

                    // Setto il numero di commenti
                    comments.setCount(newComments.getCount());

                    // Setto le impostazioni
                    comments.setSettings(newComments.getSettings());

                }
                else {

                    // Se è una ricarica di commenti
                    comments = newComments;

                }

            }
            else {
                // Commenti vuoti quindi errore
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorView.setVisibility(View.VISIBLE);
                        comments_list.setVisibility(View.GONE);
                    }
                });
            }

            // A comment list with no "next" value, like the literal "EOF", marks the last page
            // and hides the load-more bar.
            if(newComments!=null && newComments.getNext()!=null && newComments.getNext().compareToIgnoreCase("EOF")!=0) {

                // Rendo visibile il bottone load more
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload_button.setVisibility(View.VISIBLE);
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload_button.setVisibility(View.GONE);
                    }
                });
            }

        } // is user comment wrapper

        /// Oggetto recipient
        if(J_object instanceof HashMap) {
            // Only the map's "name" entry is used; a missing entry puts "@null" in the label
            // through string concatenation.
            final String name = (String) ((HashMap) J_object).get("name");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    label_reply.setText("@"+name);
                }
            });
        }

        // Ho risposto ad una recensione, posto un nuovo commento oppure ho cancellato un commento
        // Poi va controllata la presenza dell' errore ovviamente
        if(J_object instanceof UserCommentWrapper.UserCommentModel) {

            // A model with no error object counts as success and its tag picks the follow-up;
            // every success path reloads the first page from api_url with tag "", so the loaded
            // pages are replaced. Otherwise the error's message is shown in a dialog.
            UserCommentWrapper.UserCommentModel myComment = (UserCommentWrapper.UserCommentModel) J_object;

            // Controllo che non ci siano stati errori
            if(myComment!=null && myComment.getError()==null) {

                // Se ho cancellato

                if(tag.compareToIgnoreCase("delete")==0) {

                    ArrayList<String> urls = new ArrayList<String>();

                    // Recupero l' url di refresh
                    urls.add(api_url);

                    getComments(urls, "");

                }

                // Se ho postato

                if(tag.compareToIgnoreCase("post") == 0) {

                    // Recupero la url per il ricaricamento dei commenti
                    ArrayList<String> urls = new ArrayList<>();

                    // Recupero l' url di refresh
                    urls.add(api_url);

                    getComments(urls, "");
                }

                // Se ho risposto
                if(tag.compareToIgnoreCase("reply")==0) {

                    // The reply banner is hidden only if it is still showing; reply_mode,
                    // replty_to and comment_thread_id are cleared here, so the next send is a
                    // normal post.
                    reply_mode=false;
                    replty_to="";
                    comment_thread_id="";
                    if(replyLabelWrapper.getVisibility()==View.VISIBLE)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                replyLabelWrapper.setVisibility(View.GONE);
                                // The keyboard is hidden together with the banner on the UI
                                // thread.
                                Utils.hideSoftKeyboard(UserCommentsActivity.this);
                            }
                        });

                    // Recupero la url per il ricaricamento dei commenti
                    ArrayList<String> urls = new ArrayList<String>();

                    // Recupero l' url di refresh
                    urls.add(api_url);
                    getComments(urls,"");
                }

                // Se ho fatto una load dei commenti
                if(tag.compareToIgnoreCase("load")==0){

                }
            }
            else
            {
                // Se c'è stato un errore qualcosa è andato storto, mostro all' utente il messaggio di errore nel JSON
                showErrorDialog(((UserCommentWrapper.UserCommentModel) J_object).getError().getMessage());
            }

        } // if instance of User Comment Model

        // Runs for every parsed type, so a recipient or a failed-post answer also rebinds the
        // adapter to the current comments and refreshes the header.
        if(commentsAdapter!=null) {

            commentsAdapter.setComments(comments);

            // Aggiorno il testo
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(comments!=null) {
                        String text = "";
                        // The header text is the count followed by two labels that
                        // Utils.getLabelByCounts derives from that count, e.g. a count of 12 gives
                        // "12 ", the first label, a space and the second label.
                        text += comments.getCount() + " " + Utils.getLabelByCounts(mContext, R.string.user_comment_label, R.string.user_comments_label, comments.getCount());
                        text += " "+Utils.getLabelByCounts(mContext, R.string.user_total_label, R.string.user_totals_label, comments.getCount());

                        reload_text.setText(text);
                    }

                    // Aggiorno i commenti
                    commentsAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * No image requests use this activity as listener in the code here, so this stays empty.
     */
    @Override
    public
    void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> cls, String url, String tag) {

    }

    /**
     * Left empty, so a failed load, post, reply, delete or name lookup changes no view; only the
     * report request shows its own error dialog.
     */
    @Override
    public void onError(ResponseObject responseObject, Class<?> cls, String url) {

    }
}
