/*
 * Drives the account screen, which shows the signed-in user's details and two connected-account
 * rows: one for Facebook through SimpleFacebook and one for the InForYou service, each with a
 * login or logout button. On every resume, onCreateContentView looks up the views, styles them
 * from IPConstants settings and ends in updateUI, which refreshes each row from SimpleFacebook
 * state and stored preferences. InForYou state is held in the inforu_username, inforu_password and
 * inforu_token fields, and updateInforYouView reloads them from mAppPreference. Network work runs
 * in three tasks: AuthInForYouTask checks the session, LoginAuthTask posts credentials and
 * LogoutTask logs out. Their results write preferences and then refresh the row, and onDestroy
 * cancels any task still held.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends ZenteTixActivity {

	private TextView tvFacebook, tvName, tvEmail, tvInforuUsername, tvGreetings;
	private CustomButton btnLogout, btnAccessInforYou;
	private LinearLayout connected_accounts, hideableLayout;
	private RelativeLayout inforyou_acc_layout;
	protected ImageView ivDevider;
	private RoundedImageView ivUserPic;
	private Animation slowSlide;
	/**
	 * Replaced by the map from SessionProvider.sessionManager in updateUserLayoutVisibility and in
	 * logoutListener, so its initial contents and capacity do not matter.
	 */
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);
	/**
	 * The three task fields are kept so a pending task can be cancelled before a new one replaces
	 * it, and again in onDestroy.
	 */
	private LoginAuthTask authTask;
	private AuthInForYouTask taskAuthInforYou;
	private LogoutTask taskLogout;
	/**
	 * Filled from the session map only when updateUserLayoutVisibility finds a valid token;
	 * otherwise they keep earlier values.
	 */
	private String email, name, surname, inforu_username;
	protected String inforu_password;
	private String inforu_token;
	/**
	 * Set to 200 by LogoutTask.parseJson on a successful logout and back to 0 on a failed logout,
	 * a successful login or a logged-out refresh; executeSilentLogin() will not log in while it is
	 * 200.
	 */
	private int logoutCode = 0;
	private View mView;
	/**
	 * Set by the getProfile callback and cleared to null on profile failure or Facebook logout.
	 */
	private Profile profile;
	
	//views
	protected ImageView ivfbIcon;
	protected ImageView ivBookingIcon;
	protected ImageView ivInforYouIcon;	
	
	private FbAccessButton btnFbAccess;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate: ACCOUNT-ACTIVITY");
		try{
			// When the navigation marks this screen as a login container, the login controller
			// activity is started with isChild set and this activity is finished. Any exception
			// from the lookup is only printed, so the screen still loads.
			if(NavigationHelper.isLoginContainer(this)) {
				Intent newIntent = new Intent(this, Factory.of(com.zentetix.miacore.provider.factories.Controller.class).getControllerClass("loginviewcontroller"));
				Utils.copyBundleValue("isChild", true, newIntent);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, newIntent);
				finish();				
			}			
		}catch (Exception e) {
			e.printStackTrace();
		}

		CacheManager.getLruCacheInstance(mContext);

		mView = setContentView(R.layout.account_view_layout, R.id.user_settings_view);

		// Dithers the root background only when both the root view and its background exist.
		if( mView != null && mView.getBackground()!= null)
			mView.getBackground().setDither(true);
		hideProgressDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
	
	@Override
	public void onResume() {
		Logger.onChannel(Channel.DEBUG, "# AccountActivity's onResume() CALLED !");
		super.onResume();
		
		// create UI
		onCreateContentView();
		
		// update data on view on resume
		if(SimpleFacebook.getInstance().isLogin()) {
			getProfile();
		}
		else {
			onCreateContentView();
		}
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the Flurry session that onStart opened through Utils.registerFlurryAgent.
		FlurryAgent.onEndSession(this);
	}	

	@Override
	public void onDestroy() {
		// Pending tasks are cancelled so their callbacks do not run against this activity after it
		// is destroyed. For LoginAuthTask, a standard AsyncTask, onPostExecute is not called once
		// the task is cancelled.
		if( taskAuthInforYou != null) {
			taskAuthInforYou.cancel(true);
		}
		if( authTask != null) {
			authTask.cancel(true);
		}
		if( taskLogout != null ){
			taskLogout.cancel(true);
		}
		super.onDestroy();
	}

	private void getProfile() {
		// Requests a 500 by 500 square picture along with the listed profile fields.
		PictureAttributes pictureAttrs = Attributes.createPictureAttributes();
		pictureAttrs.setHeight(500);
		pictureAttrs.setWidth(500);
		pictureAttrs.setType(PictureAttributes.PictureType.SQUARE);
		Profile.Properties properties = new Profile.Properties.Builder()
				.add(Profile.Properties.ID)
				.add(Profile.Properties.NAME)
				.add(Profile.Properties.EMAIL)
				.add(Profile.Properties.GENDER)
				.add(Profile.Properties.LANGUAGES)
				.add(Profile.Properties.FIRST_NAME)
				.add(Profile.Properties.MIDDLE_NAME)
				.add(Profile.Properties.LAST_NAME)
				.add(Profile.Properties.LOCALE)
				.add(Profile.Properties.LOCATION)
				.add(Profile.Properties.BIRTHDAY)
				.add(Profile.Properties.PICTURE, pictureAttrs)
				.build();
		SimpleFacebook.getInstance().getProfile(properties,
				new OnProfileListener() {
			@Override
			public void onComplete(Profile response) {
				super.onComplete(response);
				Logger.onChannel(Channel.DEBUG, "# getProfile.onComplete : " + response.toString());
				profile = response;
				// Stores the Facebook token and the composed full name in preferences; updateUI
				// and onCreateContentView read "full_name" from there, not from profile.
				AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
				AppPreference.getInstance(mContext).putString("full_name", composeFullName(profile.getFirstName(), profile.getMiddleName(), profile.getLastName()));
				//refresh UI data
				onCreateContentView();
				
			}
			@Override
			public void onException(Throwable throwable) {
				super.onException(throwable);
				Logger.onChannel(Channel.DEBUG, "# getProfile.onException");
				profile = null;
			}

			@Override
			public void onFail(String reason) {
				super.onFail(reason);
				Logger.onChannel(Channel.DEBUG, "# getProfile.onFail");
				profile = null;
			}

			@Override
			public void onThinking() {
				super.onThinking();
				Logger.onChannel(Channel.DEBUG, "# getProfile.onThinking");
			}
		});
	}

	private void doLogin() {
		final OnLoginListener onLoginListener = new OnLoginListener() {
			@Override
			public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
				Logger.onChannel(Channel.DEBUG, "# login.onLogin");
				// A successful login chains into getProfile, which saves the name and refreshes
				// the UI. Cancel, exception and failure only log, so the screen is left unchanged.
				getProfile();
			}

			@Override
			public void onCancel() {
				Logger.onChannel(Channel.DEBUG, "# login.onCancel");
			}

			@Override
			public void onException(Throwable throwable) {
				Logger.onChannel(Channel.DEBUG, "# login.onException : ");
				if( throwable != null )
					throwable.printStackTrace();
			}

			@Override
			public void onFail(String reason) {
				Logger.onChannel(Channel.DEBUG, "# login.onFail");
			}
		};
		SimpleFacebook.getInstance().login(onLoginListener);
	}

	private void doLogout() {
		// The app session is cleared at once, but the UI is refreshed only when SimpleFacebook
		// reports the Facebook logout.
		SessionProvider.logout(this);
		SimpleFacebook.getInstance().logout(new OnLogoutListener() {

			@Override
			public void onLogout() {
				Logger.onChannel(Channel.DEBUG, "# login.onLogout");
				profile = null;
				updateUI();
			}
		});
	}

	private void updateUI() {

		// A logged-in row is drawn in Facebook blue with the stored full name, or with the dialog
		// title when no name is stored. A logged-out row is drawn gray.
		if (SimpleFacebook.getInstance().isLogin()) {
			int color = getApplication().getResources().getColor(R.color.com_facebook_blue);
			tvFacebook.setTextColor(color);
			ivUserPic.setBorderColor(color);
			//use name from preferences
			String fName = mAppPreference.getString("full_name");
			if( Utils.isNotEmpty(fName)){
				tvFacebook.setText(fName);
			}
			else{
				tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
			}
			
			// The session name label takes the Facebook name only when the "fb_login" preference
			// is true; otherwise it keeps the name set in onCreateContentView.
			if( mAppPreference.getBoolean("fb_login") ){
				tvName.setText(Utils.capitalizeFirstLetters(fName));
			}
		}
		else {
			tvFacebook.setTextColor(Color.GRAY);
			ivUserPic.setBorderColor(Color.GRAY);
			tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
		}

		// Refreshes the button, the two icons, the InForYou row, the menu and the session details,
		// each from its own stored state.
		updateFbAccessBtn();
		updateFbIconView();
		updateInforYouView();
		updateBookingIconView(false);
		updateLeftMenuUI();
		updateUserLayoutVisibility();		
		
		// Each hide check has its own try block, so a failure on one view id does not stop the
		// others.
		try{
			if(hideFacebookSection())
				findViewById(R.id.facebook_acc_layout).setVisibility(View.GONE);
		}catch (Exception e) {
			e.printStackTrace();
		}				
		
		try{
			if(hideInforyouSection())
				findViewById(R.id.inforyou_acc_layout).setVisibility(View.GONE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			// The whole connected-accounts box is hidden only when both sections are hidden.
			// Because hideFacebookSection returns false, this branch does not run.
			if(hideFacebookSection() && hideInforyouSection())
				findViewById(R.id.connected_accounts_layout).setVisibility(View.GONE);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs last so the picture is loaded after the session and InForYou data has been
		// refreshed.
		loadUserImage();
	}

	@Override
	public void onCreateContentView() {
		// Runs before the views below are looked up. It may start the session-check task, and its
		// first updateInforYouView call finds ivBookingIcon still null.
		initializeInforYouChecking();

		// A custom background is loaded and center-cropped only when the setting exists.
		if( IPConstants.app_settings.containsKey("app_custom_login_bg") ) {
			bgContainer.loadImage(IPConstants.getKeySafely("app_custom_login_bg"), true, null);
			bgContainer.setScaleType(SCALE_CENTER_CROP);
		} 			

		// Fixed box style: radius 10, a fully opaque gray stroke 2 wide. The background color, its
		// alpha and the header colors come from settings below.
		int boxContentHeaderBackgroundColor, box_border_radius = 10, box_border_stroke_alpha = 255, 
				box_border_stroke_color = Color.GRAY, box_border_stroke_width = 2, box_bg_alpha, 
				box_bg_color, booking_header_text_color;

		//BOOKING HEADER BACKGROUND COLOR
		if( IPConstants.getKeySafely("app_std_booking_header_bg_color").equalsIgnoreCase("clear") ) { 		
			boxContentHeaderBackgroundColor = Color.TRANSPARENT; 
		} else { 
			boxContentHeaderBackgroundColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_header_bg_color")); 
		}

		//BOOKING HEADER TEXT COLOR
		if( IPConstants.getKeySafely("app_std_booking_section_header_text_color").equalsIgnoreCase("clear") ) {
			booking_header_text_color = Color.TRANSPARENT; 
		} else { 
			booking_header_text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_section_header_text_color")); 
		}

		//BOX BACKGROUND COLOR
		if( IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") )
			box_bg_color = Color.TRANSPARENT; 
		else
			box_bg_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));

		//BOX BACKGROUND COLOR alpha value
		box_bg_alpha = Math.round(255 * Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")));
		connected_accounts = (LinearLayout)findViewById(R.id.connected_accounts_layout);
		hideableLayout = (LinearLayout)findViewById(R.id.hideable_layout);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		btnLogout = (CustomButton) findViewById(R.id.logout_btn);
		ivDevider = (ImageView) findViewById(R.id.ivDevider);
		tvGreetings = (TextView) findViewById(R.id.welcome);
		tvGreetings.setTextColor(Color.BLACK);
		btnLogout.setOnClickListener(logoutListener);
		btnLogout.setText(getString(R.string.text_logout_btn));
		btnLogout.setTextColor(Color.WHITE);
		// Styled with the "cancelbooking" state colors.
		btnLogout.setBackgroundStateColors("cancelbooking", true, true);			
		
		//data from session map
		updateUserLayoutVisibility();
		
		tvName = (TextView) findViewById(R.id.username);
		tvName.setTextColor(Color.BLACK);
		tvName.setText( Utils.capitalizeFirstLetters(name + " " + surname));
		// An empty email is replaced by "", so the label shows just the email prefix.
		if( Utils.isEmpty(email) )
			email = "";
		
		tvEmail.setText(getString(R.string.email) + " " + email);
		tvEmail.setVisibility(View.VISIBLE);
		tvEmail.setTextColor(getApplication().getResources().getColor(R.color.grey));
		TextView tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvPhone.setTextColor(getApplication().getResources().getColor(R.color.grey));
		// The phone label is given only its prefix.
		tvPhone.setText(getString(R.string.phone) + " ");

		GradientDrawable cdBg = CustomGradientDrawable.getShapedDrawable(box_border_radius, box_bg_color, box_border_stroke_color, box_bg_alpha, 
				box_border_stroke_alpha, box_border_stroke_width, null);
		connected_accounts.setBackgroundDrawable(cdBg);
		TableRow table_header = (TableRow) findViewById(R.id.connected_accounts_title_tablerow_layout);
		// The header uses the header color with a stroke of 0 and rounded top corners only, so it
		// sits on top of the box drawn above.
		GradientDrawable chBg = CustomGradientDrawable.getShapedDrawable(box_border_radius, boxContentHeaderBackgroundColor,0, box_border_stroke_width, "round_top");
		table_header.setBackgroundDrawable(chBg);
		
		ImageView cdHeaderIcon = (ImageView) findViewById(R.id.connected_accounts_header_icon);
		AwesomeTextView cdHeaderTvIcon = (AwesomeTextView) findViewById(R.id.connected_accounts_header_tvicon);
		// Both header icons are hidden but still configured with icon key, color and size 22.
		cdHeaderIcon.setVisibility(View.GONE);
		cdHeaderTvIcon.setVisibility(View.GONE);
		cdHeaderTvIcon.setIconByKey("icon_headline");
		cdHeaderTvIcon.setIconColorByKey("app_booking_headline_label_color");
		cdHeaderTvIcon.setIconSize(22);

		TextView cdHeaderTv = (TextView) findViewById(R.id.connected_accounts_header_text);
		cdHeaderTv.setTextColor(booking_header_text_color);

		ivfbIcon = (ImageView) findViewById(R.id.facebook_icon);
		ivBookingIcon = (ImageView) findViewById(R.id.inforyou_icon);
		
		tvFacebook = (TextView) findViewById(R.id.fb_user_name);
		
		// The name written by the getProfile callback. It falls back to the dialog title when
		// empty.
		String fName = mAppPreference.getString("full_name");
		
		if( Utils.isNotEmpty(fName)){
			tvFacebook.setText(fName);
		}
		else{
			tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
		}
		
		// dynamic update of related views
		int color = getApplication().getResources().getColor(R.color.com_facebook_blue);
		// Blue is set here unconditionally; updateUI turns the text gray when Facebook is logged
		// out.
		tvFacebook.setTextColor(color);
		
		ivUserPic = (RoundedImageView) findViewById(R.id.userPic);
		// The border starts gray; updateUI switches it to blue when Facebook is logged in.
		ivUserPic.setBorderColor(Color.GRAY);
		// The slide-out animation that toggleVisibility plays after a logout.
		slowSlide = AnimationUtils.loadAnimation(getActivity(),R.anim.slow_slide_out_to_top);
		btnFbAccess = (FbAccessButton)findViewById(R.id.fb_access_btn);
		if( btnFbAccess.getBackground() != null )
			btnFbAccess.getBackground().setDither(true);
		// Called last because it needs tvFacebook, tvName, ivUserPic, btnFbAccess and the icon
		// views found above.
		updateUI();
	}

	private void updateUserLayoutVisibility() {
		
		loginMap = SessionProvider.sessionManager(this);
				
		boolean haveFbSession = false;
		try {
			String token = SessionProvider.getSessionToken(this);
			// A token of 0 or 1 characters, a null token or an exception all leave haveFbSession
			// false.
			if( token != null && token.length() > 1 ) // a valid token has more than 1 character
				haveFbSession = true;
			else
				haveFbSession = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both the provider's token and the map's "token" entry must be longer than one character.
		// Only then are the user details copied out of the map and the hideable layout shown;
		// otherwise the layout is hidden and the connected accounts are shown without animation.
		if (haveFbSession 
				&& loginMap.containsKey("token") && loginMap.get("token").length() > 1)
		{
			//fetch info from session map for ui population
			this.email = this.loginMap.get(UserData.KEY_USERNAME);
			this.name = this.loginMap.get(UserData.KEY_USER_FIRST_NAME);
			this.surname = this.loginMap.get(UserData.KEY_USER_SURNAME);
			toggleVisibility(View.VISIBLE, false);
		} else {
			toggleVisibility(View.GONE, false);
		}
	}

	private void initializeInforYouChecking(){

		// These views must be found before updateInforYouView, because its UI-thread runnable
		// writes to them.
		this.inforyou_acc_layout = (RelativeLayout) findViewById(R.id.inforyou_acc_layout);
		this.ivInforYouIcon = (ImageView) findViewById(R.id.inforyou_icon);
		this.tvInforuUsername = (TextView) findViewById(R.id.inforyou_user_name);
		this.btnAccessInforYou = (CustomButton) findViewById(R.id.inforyou_access_btn);
		// preparing data
		this.inforu_username    = this.mAppPreference.getString("inforu_username");
		// The preference key "inforu_passwrod" is spelled this way in every read, write and
		// removal in this class, so all of them must stay in step.
		this.inforu_password    = this.mAppPreference.getString("inforu_passwrod");
		this.inforu_token       = getIn4UToken(mContext);

		// update UI once
		updateInforYouView();

		// When hasInForYouLogin is false, the bar and the whole InForYou row are hidden and no
		// network check is made.
		if( hasInForYouLogin() )
			executeSessionChecking();
		else {
			findViewById(R.id.bar).setVisibility(View.GONE);
			this.inforyou_acc_layout.setVisibility(View.GONE);
		}
	}

	private void executeSessionChecking(){
		// Without a network connection nothing happens: no task and no dialog.
		if( haveNetConnection() ) {

			// A pending LoginAuthTask is cancelled before the session check starts. The dialog
			// opened here is hidden in AuthInForYouTask.onPostExecute.
			if( this.authTask != null )
				this.authTask.cancel(true);

			if( mContext != null )
				showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login),
						getResources().getString(R.string.data_sending_text));

			this.taskAuthInforYou = new AuthInForYouTask(mContext);
			// The request address comes from the task's setupRequest, which builds it from the
			// "authin4u" base URL.
			this.taskAuthInforYou.run(this.taskAuthInforYou.setupRequest());
		} 
	}

	/**
	 *try a login
	 */
	private void executeSilentLogin( String usr, String pwd ) {
		// A post is sent only when token, username and password are all stored; otherwise the
		// login screen is opened to obtain a token.
		if( haveInForYouSession() ){			

			// These three entries become the form fields of the post, and saveInforUCredentials
			// stores "usr" and "pwd" after a successful login.
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("usr", usr);
			data.put("pwd", pwd);
			data.put("appid", getResources().getString(R.string.user_id));

			try {
				if( haveNetConnection() ) {

					if( authTask != null )
						authTask.cancel(true);

					authTask = new LoginAuthTask(data);
					// The thread-pool executor lets this post run alongside other AsyncTasks
					// instead of waiting in the default serial queue.
					authTask.executeOnExecutor( android.os.AsyncTask.THREAD_POOL_EXECUTOR , String.valueOf("https://api.appservice.example/auth/doin4ulogin.php?") );
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			startInforUActivity();
		}
	}
	
	private void startInforUActivity(){
		if( mContext != null ){
			// The login screen is chosen by LoginRouter and flagged so it knows it was opened from
			// this view and only needs a token.
			Intent intent = new Intent( mContext, new LoginRouter().getLoginClass() );
			intent.putExtra("fromAccountView", true);
			intent.putExtra("needOnlyToken", true);
			Utils.copyBundleValue("isChild", true, intent);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
		}
	}

	private void saveInforUCredentials( String token, HashMap<String, String> mData ){
		// Null or empty data saves nothing and does not refresh the view.
		if( mData != null && mData.size() > 0 ) {
			// The token is stored as "auth_success", the same key AuthInForYouTask writes and
			// resetLocalSession removes.
			mAppPreference.putString("auth_success", token);
			// Credentials are overwritten only when both "usr" and "pwd" are present; the token is
			// saved even when they are not.
			if( mData.containsKey("usr") && mData.containsKey("pwd") ) {
				mAppPreference.putString("inforu_username", mData.get("usr"));
				mAppPreference.putString("inforu_passwrod", mData.get("pwd"));
			}

			// The logs print "***" for a non-empty token or password and an empty string
			// otherwise, never the values.
			Logger.onChannel( Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL TOKEN : " + (TextUtils.isEmpty(token) ? "" : "***"));
			Logger.onChannel( Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL USERNAME : " + mData.get("usr"));
			Logger.onChannel( Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL PASSWORD : " + (TextUtils.isEmpty(mData.get("pwd")) ? "" : "***"));
			//update view with the freshly stored authentication data
			updateInforYouView();
		}
	}

	private void handleResult( final String result ) {
		Logger.onChannel(Channel.DEBUG, "# INFORYOU HANDLING RESULT : " + result );
		// Runs on the UI thread because it hides the progress dialog.
		runOnUiThread( new Runnable() {
			public void run() {
				hideProgressDialog();
				// Only "noGo", in any letter case, clears the stored session; any other result
				// just hides the dialog.
				if( result.equalsIgnoreCase("noGo") ) {
					resetLocalSession();
				}
			}
		});
	}

	private void updateInforYouView() {

		// The fields are reloaded from preferences on every call, so the row always reflects what
		// is stored rather than earlier in-memory values.
		this.inforu_username = this.mAppPreference.getString("inforu_username");
		this.inforu_password = this.mAppPreference.getString("inforu_passwrod");
		this.inforu_token    = getIn4UToken(mContext);
		
		Logger.onChannel(Channel.DEBUG, "# UPDATING INFORYOU VIEW WITH:\n - inforu_username : " 
		                   + this.inforu_username + "\n - inforu_password : " + (TextUtils.isEmpty(this.inforu_password) ? "" : "***") 
		                   + "\n - inforu_token : " + (TextUtils.isEmpty(this.inforu_token) ? "" : "***"));		
		
		// Posted to the UI thread because AuthInForYouTask.parseJson calls this method from its
		// background thread when the server answers 404.
		runOnUiThread( new Runnable() {
			public void run() {
				// The row's visibility follows InforYouLoginHelper.hasInForYouLogin, while the
				// session check below decides its contents.
				inforyou_acc_layout.setVisibility( InforYouLoginHelper.hasInForYouLogin() ? View.VISIBLE : View.GONE );
				// handle part of content section when user has logged in
				if( haveInForYouSession() ) {
					// Both branches use the same listener, which decides at click time whether to
					// log in or out.
					btnAccessInforYou.setBackgroundStateColors("inforyou_login", true, false);
					btnAccessInforYou.setText(getString(R.string.facebook_logout));
					btnAccessInforYou.setTextColor(Color.WHITE);
					tvInforuUsername.setText(inforu_username);
					tvInforuUsername.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_btn_color_inforyou_login")));
					btnAccessInforYou.setOnClickListener(inForYouClickListener);
					updateBookingIconView(true);
				}
				// handle part of the content section when user has logged out
				else {
					btnAccessInforYou.setBackgroundStateColors("inforyou_login", true, false);
					btnAccessInforYou.setText(getString(R.string.facebook_login));
					btnAccessInforYou.setTextColor(Color.WHITE);
					btnAccessInforYou.setOnClickListener(inForYouClickListener);
					tvInforuUsername.setText(R.string.inforyou_login);
					tvInforuUsername.setTextColor(Color.GRAY);
					updateBookingIconView(false);
					// A logged-out refresh clears logoutCode, so executeSilentLogin is not blocked
					// afterwards.
					logoutCode = 0;
				}
			}
		});	
	}

	private OnClickListener inForYouClickListener = new OnClickListener() {
		public void onClick( View v ) {
			// With a full session, pending check and login tasks are cancelled before the logout
			// request so their results cannot restore the session.
			if( haveInForYouSession() ) {
				if( taskAuthInforYou != null )
					taskAuthInforYou.cancel(true);				
				if( authTask != null )
					authTask.cancel(true);	
				executeInforyouLogout();
			} else {
				executeSilentLogin();
			}
		}
	};
	
	private void executeSilentLogin() {
		// Logs the current logoutCode and whether silent login will run.
		Logger.onChannel(Channel.DEBUG, "# LOGOUT CODE = " + logoutCode + ", EXECUTE SILENT LOGIN ? " + (logoutCode != 200));
		// a successful logout (200) keeps the user logged out
		if( logoutCode != 200 )
			executeSilentLogin(inforu_username, inforu_password);
	}

	/**
	 * Authentication task for In4u server
	 *
	 */

	private class LoginAuthTask extends android.os.AsyncTask<String, String, String> {

		/**
		 * The form fields to post, kept so they can be saved as credentials after a successful
		 * login.
		 */
		private final HashMap<String, String> mData;

		public LoginAuthTask( HashMap<String, String> data ) {
			this.mData = data;
		}

		@Override
		protected String doInBackground(String... params){

			// A new client is created for each request.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(params[0]);
			HttpResponse response = null;
			String responseText = "";

			try {
				// With null or empty data no request is sent and "" is returned, which
				// onPostExecute treats as a failure.
				if( mData != null && mData.size() > 0 ) {

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> entry : mData.entrySet()) { 
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}			
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					try {

						response = httpclient.execute(httppost);
						// The whole response body is read as a string. An UnknownHostException or
						// any other exception leaves responseText as "".
						responseText = EntityUtils.toString(response.getEntity());
					} catch (UnknownHostException e)
					{
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			return responseText;
		}

		@Override
		protected void onPostExecute( String result ) {
			Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK RESULT : " + result );
			boolean iHaveAnAuthenticationError = false;
			if( Utils.isNotEmpty(result) ) {
				try{
					JSONObject jObject = new JSONObject( result );
					Iterator<String> keys = jObject.keys();
					HashMap<String, String> sessionMap = new HashMap<String, String>();

					// Keys are read in the JSONObject's iteration order. A "code" whose
					// whole-number part is not 200, or any "message" key, marks an error and stops
					// the loop. For example {"code":"200","token":"t"} passes, while
					// {"code":"401"} fails.
					while( keys.hasNext() ) {
						String currentKey = keys.next();
						if( currentKey.equals("code") ) {
							float codeVal = Float.parseFloat(jObject.optString(currentKey));
							if ((int)codeVal != 200)
								iHaveAnAuthenticationError = true;
						} else if( currentKey.equals("message") ) {
							iHaveAnAuthenticationError = true;
						}
						if( !iHaveAnAuthenticationError ) {
							Logger.onChannel(Channel.DEBUG, "# LoginAuthTask param : {" + currentKey + " = " + jObject.optString(currentKey) + "}" );
							
							// The image URL is saved to UserData as soon as it is read, before the
							// overall result is known.
							if( currentKey != null && jObject != null & currentKey.equalsIgnoreCase(UserData.KEY_IMAGE_URL) ) {
								UserData.getInstance(getContext()).save(currentKey, jObject.optString(currentKey));
							}							
							
							// Every key read before an error goes into sessionMap, but the map is
							// discarded when an error is found.
							sessionMap.put(currentKey, jObject.optString(currentKey));
						} else {
							break;
						}
					} // end of while( keys.hasNext() ) {}
					
					if( !iHaveAnAuthenticationError ) {
						// On success, logoutCode is cleared, the credentials are saved with the
						// returned token, and the email is copied into "username" before the
						// session is stored through UserData.
						logoutCode = 0;
						saveInforUCredentials( sessionMap.get("token"), mData );
						sessionMap.put("username", sessionMap.get("email"));
						UserData.getInstance(mContext).saveUserData(sessionMap);
					} else {
						Logger.onChannel(Channel.DEBUG, "# HANDLING RESULT BECAUSE I HAVE AN AUTHENTICATION ERROR");
						// Every failure path, whether an error key, unparsable JSON or an empty
						// body, ends in handleResult("noGo"), which clears the stored session.
						handleResult("noGo");
					}
				}catch (JSONException e) {
					e.printStackTrace();
					Logger.onChannel(Channel.DEBUG, "# HANDLING RESULT BECAUSE OF AN EXCEPTION");
					handleResult("noGo");
				}
			}
			else {
				Logger.onChannel(Channel.DEBUG, "# HANDLING RESULT BECAUSE RESULT IS EMPTY");
				handleResult("noGo");
			}
		}
	}	


	/**
	 * Session check task for InForYou
	 *
	 */
	private class AuthInForYouTask extends AsyncTask {

		public AuthInForYouTask(Context context) {
			// Passes the context and null to the superclass constructor.
			super(context, null);
		}

		@Override
		public String setupRequest() {

			String baseUrl = getBaseUrl( "authin4u" );
			Logger.onChannel(Channel.DEBUG, "# INFORYOU : LOGIN URL : " + baseUrl );
			return baseUrl;
		}

		@Override
		protected Void doInBackground( String... ulrs ) {

			// Runs on the background thread. The response is parsed here, so parseJson also runs
			// off the UI thread.
			String jsonReturn = queryRESTurl( BaseAppActivity.activity, ulrs[0], AccountActivity.this.offlineBody, AccountActivity.this.loadingDialog);
			parseJson(jsonReturn);
			return null;
		}

		@Override
		public void onPrePostExecute( CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {}

		private void parseJson( String json ) {
			try {
				Logger.onChannel(Channel.DEBUG, "# INFORYOU : JSON : " + json );
				JSONObject jObject = new JSONObject( json );
				Iterator<String> keys = jObject.keys();

				while( keys.hasNext() ) {
					String currentKey = keys.next();
					if( currentKey.equalsIgnoreCase("code") ) {
						int codeAnswer = jObject.optInt(currentKey);
						// On 404, the fields are reloaded from stored preferences, each trimmed
						// and cleaned by the replace calls, and the row is refreshed. If a stored
						// value is null, the resulting exception is caught below and parsing
						// stops.
						if( codeAnswer == 404 ) {
							String tempUserName = AccountActivity.this.mAppPreference.getString("inforu_username");
							String tempUserPwd = AccountActivity.this.mAppPreference.getString("inforu_passwrod");
							String tempUserToken = AccountActivity.this.mAppPreference.getString("auth_success");

							inforu_username = tempUserName.trim().replace(" ", "").replace(" ", "");
							inforu_password = tempUserPwd.trim().replace(" ", "").replace(" ", "");
							inforu_token = tempUserToken.trim().replace(" ", "").replace(" ", "");
							updateInforYouView();
						}
					}
					else if( currentKey.equalsIgnoreCase("message") ){
						String message = jObject.optString(currentKey);
						Logger.onChannel(Channel.DEBUG, "# INFORYOU : MESSAGE : " + message ); 
					}
					else if( currentKey.equalsIgnoreCase("token") ){
						String token = jObject.optString(currentKey);
						Logger.onChannel(Channel.DEBUG, "# INFORYOU : TOKEN : " + (Utils.isEmpty(token) ? "" : "***") ); 
						// Only a non-empty token replaces the stored "auth_success" value.
						if( !Utils.isEmpty(token) )					
							AccountActivity.this.mAppPreference.putString("auth_success", token);
					}
					else{
						// Keys other than code, message and token are only logged.
						Logger.onChannel(Channel.DEBUG, "# INFORYOU : KEY : " + jObject.optString(currentKey) );
					}
				} //end of looping   
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			//update content with the InForYou session data
			updateInforYouView();
			AccountActivity.this.hideProgressDialog();
		}
	}


	private boolean haveInForYouSession() {
		// a session needs token, username and password
		boolean recordExist = false;

		// All three values are needed. For example, a stored username and password with an empty
		// token gives false. TextUtils.isEmpty also treats null as empty.
		if( !TextUtils.isEmpty(inforu_token) 
				&& !TextUtils.isEmpty(inforu_username) 
				&& !TextUtils.isEmpty(inforu_password)
		)
			recordExist = true;

		Logger.onChannel(Channel.DEBUG, "# HAVE INFORYOU SESSION ? " + recordExist );
		return recordExist;
	}

	private void logoutFromInforYou() {
		// Preferences are cleared only when mAppPreference exists, but the view is refreshed
		// either way.
		if( this.mAppPreference != null )
			resetLocalSession();
		// reset all UI
		this.updateInforYouView();
	}

	private void resetLocalSession() {
		Logger.onChannel(Channel.DEBUG, "# RESETTING LOCAL INFORYOU SESSION" );

		// Both the in-memory fields and five preference keys are cleared, because
		// updateInforYouView reloads from preferences.
		this.inforu_username = null;
		this.inforu_password = null;
		this.inforu_token = null;
		boolean tokenRemoving = this.mAppPreference.removeString("auth_success");
		boolean usernameRemoving = this.mAppPreference.removeString("inforu_username");
		boolean pwdRemoving = this.mAppPreference.removeString("inforu_passwrod");
		boolean loginstatusRemoving = this.mAppPreference.removeString("in4u_login_status");
		boolean customeridRemoving = this.mAppPreference.removeString("customerid");

		Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenRemoving );
		Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + usernameRemoving );
		Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + pwdRemoving );
		Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginstatusRemoving );
		Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customeridRemoving );
	}

	private void executeInforyouLogout() {
		Logger.onChannel(Channel.DEBUG, "# EXECUTING INFORYOU LOGOUT." );
		// Without a network connection, the WiFi alert is shown and the stored session is kept.
		if( haveNetConnection() ) {

			if( taskLogout != null )
				taskLogout.cancel(true);

			// The LogoutTask constructor passes true to its superclass whatever value it is given.
			this.taskLogout = new LogoutTask(mContext, true);
			this.taskLogout.run("https://api.appservice.example/auth/doin4ulogout.php?");
		} 	
		else { showAlertBoxForWIFI(); }
	}

	private void onLogoutErrorAlert( int code, String message ) {

		try {
			// An empty message shows no alert. The positive button clears the local session and
			// the negative button only dismisses the dialog.
			if ( !TextUtils.isEmpty(message) ) {

				AlertDialog.Builder deniedDialog = new AlertDialog.Builder(AccountActivity.this);
				deniedDialog.setTitle( getString(R.string.error_code) + " " + code );
				deniedDialog.setMessage( message );
				deniedDialog.setIcon( R.drawable.icon_alert );
				deniedDialog.setPositiveButton(getResources().getString(R.string.offline_refresh), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface d, int whitch) {
						logoutFromInforYou();
					}
				});
				deniedDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				deniedDialog.show();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	private class LogoutTask extends AsyncTask
	{
		public LogoutTask(Context context, boolean genericLoad ) {
			// Calls the superclass constructor with the context and true.
			super(context, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( AccountActivity.this.mContext != null )
				AccountActivity.this.showProgressDialogWithArgs(AccountActivity.this.getResources().getString(R.string.inforyou_login),
						AccountActivity.this.getResources().getString(R.string.data_sending_text));
		}

		@Override
		public String setupRequest() {
			return getBaseUrl( "authin4u" );
		}

		@Override
		protected Void doInBackground( String... ulrs ) {
			String jsonReturn = queryRESTurl( BaseAppActivity.activity, ulrs[0], AccountActivity.this.offlineBody, AccountActivity.this.loadingDialog);
			Logger.onChannel(Channel.DEBUG, "# LOGOUT RESPONSE : " + jsonReturn );
			parseJson(jsonReturn);
			return null;
		}

		@Override
		protected void onPostExecute( Void unusedresult ) {
			super.onPostExecute(unusedresult);
			// The local session is cleared after every logout attempt, whatever code the server
			// returned.
			logoutFromInforYou();
			AccountActivity.this.hideProgressDialog();
		}

		@Override
		public void onPrePostExecute( CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {}

		private void parseJson( String json ) {

			try {
				JSONObject jObject = new JSONObject( json );
				Iterator<String> keys = jObject.keys();

				int codeAnswerToStop = 0;
				String errorMessage = "";

				// All keys are scanned; "code" and "message" keep their last values, and other
				// keys are ignored.
				while( keys.hasNext() ){
					String currentKey = keys.next();
					if( currentKey.equalsIgnoreCase("code") )
						codeAnswerToStop = jObject.optInt(currentKey);
					else if( currentKey.equalsIgnoreCase("message") )
						errorMessage = jObject.optString(currentKey);
				}

				Logger.onChannel(Channel.DEBUG, "# CODE: " + codeAnswerToStop );

				// Only 200 is recorded in logoutCode. Any other code, including 0 when no code is
				// present, resets it and posts the alert to the UI thread. For example
				// {"code":500,"message":"m"} shows a dialog titled with the error code text and
				// 500.
				if( codeAnswerToStop == 200 ) {	
					logoutCode = codeAnswerToStop;
				} else {
					logoutCode = 0;
					final int alertCode = codeAnswerToStop;
					final String alertMessage = errorMessage;
					AccountActivity.this.runOnUiThread( new Runnable() {
						public void run() {
							onLogoutErrorAlert( alertCode, alertMessage );
						}
					});
				}

			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	private void updateBookingIconView( boolean loggedin ) {
		// Null during the first InForYou refresh, which runs before onCreateContentView assigns
		// this view, so that call changes nothing.
		if( ivBookingIcon != null ) {
			if( loggedin ) {
				// The icon changes only when the setting exists and the image loads; otherwise the
				// previous image stays.
				if( IPConstants.app_settings.containsKey("booking_icon") ) {
					final Drawable bookingIcon = BitmapLoader.getImage(IPConstants.getKeySafely("booking_icon"), getActivity());
					if ( bookingIcon != null ) {
						ivBookingIcon.setImageDrawable(bookingIcon);
					}
				}
			} else {
				if( IPConstants.app_settings.containsKey("booking_loggedout_icon") ) {
					final Drawable bookingIcon = BitmapLoader.getImage(IPConstants.getKeySafely("booking_loggedout_icon"), getActivity());
					if ( bookingIcon != null ) {
						ivBookingIcon.setImageDrawable(bookingIcon);
					}
				}
			}
		}
	}	
	
	private void updateFbIconView() {
		// Chooses the logged-in or logged-out icon from SimpleFacebook state. A missing setting or
		// image leaves the current icon.
		if( ivfbIcon != null ) {	
			if( SimpleFacebook.getInstance().isLogin() ) {
				if( IPConstants.app_settings.containsKey("facebook_icon") ) {
					final Drawable fbIcon = BitmapLoader.getImage( IPConstants.getKeySafely("facebook_icon"), getActivity() );
					if( fbIcon != null ) {
						ivfbIcon.setImageDrawable(fbIcon);
					}
				}
			} else {
				if( IPConstants.app_settings.containsKey("facebook_loggedout_icon") ) {
					final Drawable fbIcon = BitmapLoader.getImage( IPConstants.getKeySafely("facebook_loggedout_icon"), getActivity() );
					if( fbIcon != null ) {
						ivfbIcon.setImageDrawable(fbIcon);
					}
				}
			}
		}
	}
	
	private OnClickListener logoutListener = new OnClickListener()
	{
		public void onClick( View v )
		{
			// The InForYou session is cleared first, then the app and Facebook sessions.
			logoutFromInforYou();
			Logger.onChannel(Channel.DEBUG, "# called logoutListener");

			boolean removed = removeSession();

			// removeSession returns false only after a RuntimeException. It is then retried once
			// when the re-read session map has more than one entry.
			if( !removed ) {
				loginMap = SessionProvider.sessionManager(getActivity());
				if( loginMap.size() > 1 )
					removeSession();
			}
			// Hides the user details and slides the connected-accounts box in with animation.
			toggleVisibility(View.GONE, true);
			
			// When the settings require login at startup, the level stack is cleared and the
			// startup login flow is opened.
			if( IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("yes") ) {
				UIService.clearLevelStack();
				UIServiceBaseActivity.uiservice.checkStartLogin("fromSplash");
			}
		}
	};	
	
	private void toggleVisibility( int appearance, boolean startAnimation ) {
		// Showing only reveals the hideable layout and leaves connected_accounts as it is.
		if( appearance == View.GONE ) { //slide-in effect
			hideableLayout.setVisibility(View.GONE);
			connected_accounts.setVisibility(View.VISIBLE);
			if( startAnimation )
				connected_accounts.startAnimation(slowSlide);
		} 
		else {
			hideableLayout.setVisibility(View.VISIBLE);
		}			
	}	

	private boolean removeSession(){
		boolean removed = false;
		try {
			// Logs out through doLogout, whose UI refresh waits for the Facebook callback, then
			// clears the app session and the stored full name.
			doLogout();	
			SessionProvider.logout(getActivity());
			//remove full name
			AppPreference.getInstance(getActivity()).removeString("full_name");
			//reset btn text
			if( btnFbAccess != null )
				btnFbAccess.setText(R.string.facebook_login);	
			
			//reset login flag
			mAppPreference.putBoolean("loginview", false);
			// Reached only when no RuntimeException occurred above.
			removed = true;
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
		return removed;
	}

	private void updateFbAccessBtn() {
		// The listener is replaced on every refresh to match the current state. The logout
		// listener signs out of Facebook only and leaves the app session alone, unlike doLogout.
		if( SimpleFacebook.getInstance().isLogin() ) {
			btnFbAccess.setText(R.string.facebook_logout);
			btnFbAccess.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View view) {
					// logout from facebook
					SimpleFacebook.getInstance().logout(new OnLogoutListener() {
						@Override
						public void onLogout() {
							Logger.onChannel(Channel.DEBUG, "# fblogin.onLogout");
							profile = null;
							updateUI();
						}
					});
				}
			});
		}
		else {
			btnFbAccess.setText(R.string.facebook_login);
			btnFbAccess.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View view) {
					// login to facebook
					doLogin();
				}
			});
		}
	}
	
	private String composeFullName( String firstName, String middleName, String lastName ) {
		// Joins the non-empty parts with single spaces, for example ("Ada", null, "King") gives
		// "Ada King". When all parts are null or empty, it returns "".
		String fullname = "";
		if( firstName != null && firstName.length() > 0 )
			fullname += firstName;
		
		if( middleName != null && middleName.length() > 0 ) {
			
			if( fullname.length() > 0 )
				fullname += " ";
			
			fullname += middleName;
		}
		if( lastName != null && lastName.length() > 0 ) {
			
			if( fullname.length() > 0 )
				fullname += " ";
			
			fullname += lastName;
		}			
		return fullname;
	}
	
	private void loadUserImage(){
		String imgUrl = UserData.getInstance(getContext()).getUserData(UserData.KEY_IMAGE_URL);
		// An empty stored URL leaves the picture view as it is; otherwise Glide loads it as a
		// bitmap.
		if( Utils.isNotEmpty(imgUrl)){
			ivUserPic.setVisibility(View.VISIBLE);
			Glide.with(getContext()).load(imgUrl).asBitmap().into( ivUserPic );				
		}
	}
	
	private boolean hideFacebookSection(){
		// Fixed to false, so the Facebook section is never hidden.
		return false;
	}
	
	private boolean hideInforyouSection(){
		// The InForYou section is hidden exactly when hasInForYouLogin is false.
		return !hasInForYouLogin();
	}	
	
}
