/*
 * Signs a user in from an Android screen, either with an e-mail and password or through Facebook,
 * by posting form data to a remote auth service from background tasks. On success it saves the
 * returned fields as user data, marks the session as logged in and leaves the screen. The e-mail
 * path runs from accessListener to LoginAuthTask. The Facebook path runs from fbAccessListener to
 * mOnLoginListener, which fetches the profile, then to UserExistTask and handleExistedUserResult,
 * which either opens registration or runs FbLoginAuthTask. The finished paths, and registration
 * results coming back through onActivityResult or the ObjectStore key read in onResume, lead to
 * the private startActivity(), which finishes this screen and asks for push permission. The tasks
 * share the profile, bundle and task fields.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIANavBarComponent;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.push.PushNotificationManager;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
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
import java.util.concurrent.RejectedExecutionException;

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

/**
 * Relies on fields it does not declare, such as mContext, gps, mAppPreference, mBackButton, header
 * and activity, which therefore come from ZenteTixActivity or its ancestors.
 */
public class LoginViewActivity extends ZenteTixActivity {
	
	/**
	 * Request code for the non-form registration screen started for a result; onActivityResult
	 * treats RESULT_OK with this code as a finished sign-up.
	 */
	public static final int REGISTRATION_VIEW_ACTIVITY_CODE = 98;
	/**
	 * Request code for FacebookRegistrationActivity; onResume also replays a stored result under
	 * this code, so both routes reach the same handling in onActivityResult.
	 */
	public static final int FACEBOOK_REGISTRATION_ACTIVITY_CODE = 97;
	
	
    /**
     * Each task field holds the latest task of its kind. Starting a new one cancels the previous
     * one, and onDestroy cancels all three.
     */
    private LoginAuthTask authTask;
    private FbLoginAuthTask fbAuthTask;   
    private UserExistTask userExistTask;   
    private ElevationEditText editEmail;
    private ElevationEditText editPassword;
    
    private ImageView backgroundImage;

    private View mView;
    private Button buttonLoginFacebook ;
     private Button buttonLogin;
     private Button buttonRegister;
 	private PushNotificationManager pushNotificationManager;

 	private String fbAccountEmail = "",fbUserId = "";
    /**
     * Filled from the Facebook profile in onComplete and attached under UserData.KEY_PROFILE to
     * the registration intent when the exists check answers 406. The same keys are written on
     * every login, so a later profile replaces the earlier values.
     */
    private Bundle bundle = new Bundle();
    /**
     * Set when the profile request completes and reset to null when it fails or throws; the 407
     * branch of handleExistedUserResult reads its e-mail and id to build the Facebook login
     * request.
     */
    private Profile profile = null;
    // what the Facebook sign-in asks for: the profile and the e-mail that the login call sends
    private Permission[] permissions = new Permission[] { Permission.PUBLIC_PROFILE, Permission.EMAIL };
	private boolean instanceOfTabGroup;
    
    /**
     * Passed to SimpleFacebook.login by fbAccessListener. A successful login does not sign in
     * directly: it first requests the profile, and the rest of the flow runs in that request's
     * callback.
     */
    private OnLoginListener mOnLoginListener = new OnLoginListener()
	{	
		/**
		 * Called once the Facebook login succeeded
		 */
		@Override
		public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions)
		{	
			Logger.onChannel(Channel.DEBUG,"# login.onLogin");

			// PROFILE FACEBOOK CALL
			//Attribute for profileProperties
			PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
			// Asks for the profile picture as a 500 by 500 square.
			pictureAttributes.setHeight(500);
			pictureAttributes.setWidth(500);
			pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);
			
			// List of profile's properties
			Profile.Properties props = new Profile.Properties.Builder()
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
				.add(Profile.Properties.PICTURE, pictureAttributes)
				.build();
		    
			
		    // GET the PROFILE of the authorized
		    SimpleFacebook.getInstance().getProfile(props, new OnProfileListener(){
		        
		    	@Override
				public void onComplete(Profile response)
		        {
		    		super.onComplete(response);
					Logger.onChannel(Channel.DEBUG,"# getProfile.onComplete : " + response.toString());
					
					// The profile is kept in the field because handleExistedUserResult needs its
					// e-mail and id later, after UserExistTask returns.
					profile = response;
					Logger.onChannel(Channel.DEBUG,"# id              : " + profile.getId());
					Logger.onChannel(Channel.DEBUG,"# name            : " + profile.getName());
					Logger.onChannel(Channel.DEBUG,"# email           : " + profile.getEmail());
					Logger.onChannel(Channel.DEBUG,"# gender          : " + profile.getGender());
                                        Logger.onChannel(Channel.DEBUG,"# language        : " + (profile.getLanguages() != null ? profile.getLanguages().toString() : ""));
                                        Logger.onChannel(Channel.DEBUG,"# first name      : " + profile.getFirstName());
                                        Logger.onChannel(Channel.DEBUG,"# middle name     : " + profile.getMiddleName());
                                        Logger.onChannel(Channel.DEBUG,"# last name       : " + profile.getLastName());
					Logger.onChannel(Channel.DEBUG,"# picture         : " + profile.getPicture());
					Logger.onChannel(Channel.DEBUG,"# locale          : " + profile.getLocale());

                                        Logger.onChannel(Channel.DEBUG,"# location        : " + (profile.getLocation() != null ? profile.getLocation().toString() : ""));
                                        Logger.onChannel(Channel.DEBUG,"# birthday        : " + (profile.getBirthday() != null ? profile.getBirthday() : ""));
					
					// Only whether a token exists is logged, never the token text.
					Logger.onChannel(Channel.DEBUG,"# facebook token  : " + (SimpleFacebook.getInstance().getToken() != null ? "[set]" : "null"));

					if(profile != null){



                        // These keys become the prefill data for FacebookRegistrationActivity if
                        // the server reports that no account exists (code 406). Missing birthday
                        // or location become empty strings instead of null.
                        bundle.putString("fb_access_token",SimpleFacebook.getInstance().getToken());
                        bundle.putString("usr",profile.getEmail());
                        bundle.putString("fb_user_id",profile.getId());
                        bundle.putString(UserData.KEY_USER_FIRST_NAME,profile.getFirstName());
                        bundle.putString(UserData.KEY_USER_SURNAME,profile.getLastName());
                        bundle.putString(UserData.KEY_BDATE, (profile.getBirthday() != null ? profile.getBirthday() : ""));
                        bundle.putString(UserData.KEY_SEX, profile.getGender());
                        bundle.putString(UserData.KEY_CITY, (profile.getLocation() != null ? profile.getLocation().getName() : ""));
                        bundle.putString(UserData.KEY_CCODE, profile.getLocale());
                        bundle.putString(UserData.KEY_MOBILE, "");

                        HashMap<String,String> sessionMap = new HashMap<String, String>();
                        sessionMap.put(UserData.KEY_UNIQUEID,profile.getId());
                        sessionMap.put(UserData.KEY_USER_NICK_NAME,profile.getMiddleName());
                        sessionMap.put(UserData.KEY_USER_FIRST_NAME,profile.getFirstName());
                        sessionMap.put(UserData.KEY_USER_SURNAME,profile.getLastName());
                        sessionMap.put(UserData.KEY_EMAIL,profile.getEmail());
                        sessionMap.put(UserData.KEY_BDATE, (profile.getBirthday() != null ? profile.getBirthday() : ""));
                        sessionMap.put(UserData.KEY_CITY, (profile.getLocation() != null ? profile.getLocation().getName() : ""));
                        sessionMap.put(UserData.KEY_GENDER, profile.getGender());
                        sessionMap.put(UserData.KEY_USERNAME, profile.getEmail());
                        sessionMap.put(UserData.KEY_FB_TOKEN, AppPreference.getInstance(mContext).getString(UserData.KEY_FB_TOKEN) );
                        UserData.getInstance(mContext).saveUserData(sessionMap);
                        AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        // Stored full name joins the non-empty parts with single spaces, e.g.
                        // first "A", middle null, last "C" gives "A C".
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(profile.getFirstName(),profile.getMiddleName(),profile.getLastName()));


                        // Without an e-mail the exists check cannot be built, so the flow stops
                        // with the generic error dialog.
                        if( profile.getEmail() ==null || profile.getEmail().length() <=0){
                            unKnownError(343);
                            return;
                        }
                        HashMap<String, String> data = new HashMap<String, String>();
                        // The e-mail is sent only after Md5Encoder.encode, the same treatment the
                        // password login gives its fields.
                        data.put("email", Md5Encoder.encode(profile.getEmail()));
                        data.put("appid", getResources().getString(R.string.user_id));
                        // Location is sent only when the GPS tracker exists; otherwise both
                        // coordinate keys are left out of the request.
                        if (gps != null){
                            data.put("last_access_lat", "" + gps.getLatitude());
                            data.put("last_access_lng", "" + gps.getLongitude());
                        }

                        // The same device token is sent under two keys, dtoken and device_token.
                        data.put("dtoken", Utils.getDeviceToken(mContext));
                        data.put("device_token", Utils.getDeviceToken(mContext));
                        data.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());
                        data.put("fb_user_id", profile.getId());
                        // An existing session token is sent along so the server can tie this login
                        // to it.
                        if( SessionProvider.haveLoginToken(LoginViewActivity.this) )
                            data.put("token", SessionProvider.getSessionToken(LoginViewActivity.this));


                        // executeOnExecutor runs onPreExecute, which shows the progress dialog,
                        // before handing the task to the thread pool. That is why a
                        // RejectedExecutionException from a full pool must hide the dialog again.
                        if(haveNetConnection()){
                            if(userExistTask != null)
                                userExistTask.cancel(true);
                            userExistTask = new UserExistTask(data);
                            try{
                                userExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.appbuilder.example/auth/userexists.php?");
                            }catch(RejectedExecutionException e){
                                e.printStackTrace();
                                hideProgressDialog();
                            }
                        } else {
                            hideProgressDialog();
                            showAlertBoxForWIFI();
                        }
					}else{
                        unKnownError(343);
                    }
		        	
		        }
		        // Only logs progress of the profile request; the progress dialog is not changed
		        // here.
		        @Override
		        public void onThinking(){
		        	super.onThinking();
					Logger.onChannel(Channel.DEBUG,"# getProfile.onThinking");
		        }
		        // A failed profile request clears profile and shows no dialog, so the user stays
		        // on the login screen with nothing sent to the server.
		        @Override
		        public void onFail(String reason){
		        	super.onFail(reason);
					Logger.onChannel(Channel.DEBUG,"# getProfile.onFail : " + reason);
		        	profile = null;
	        }
		        @Override
		        public void onException(Throwable throwable){
		        	super.onException(throwable);
					Logger.onChannel(Channel.DEBUG,"# getProfile.onException");
		        	profile = null;
		        }
		    });
			// END OF PROFILE FACEBOOK CALL
		}
		
		// A failed Facebook login shows the generic unknown-error dialog, which also hides any
		// progress dialog.
		@Override
		public void onFail(String reason)
		{	
			Log(reason);
			unKnownError(246);
			Logger.onChannel(Channel.DEBUG,"# login.onFail : " + reason);
		}
		
		// Prints and logs the throwable's message when one exists, then shows the generic error
		// dialog.
		@Override
		public void onException(Throwable throwable)
		{	
			Logger.onChannel(Channel.DEBUG,"# login.onException");
			if(throwable != null){
				throwable.printStackTrace();
			}
			if( throwable != null && throwable.getMessage() !=null ){
				Log(throwable.getMessage());
			}
			unKnownError(252);
		}

		// A cancelled Facebook login is only logged and leaves the screen as it is.
		@Override
		public void onCancel(){	
			Logger.onChannel(Channel.DEBUG,"# login.onCancel");
		}
	};

	/**
	 * Builds the request before validating. The usr and pwd values are Md5Encoder.encode of the
	 * raw field text, while validation checks a lowercased, trimmed copy.
	 */
	private View.OnClickListener accessListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.onChannel(Channel.DEBUG,"# Appbuilder Login clicked");
			if( v != null ){
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("usr", Md5Encoder.encode(editEmail.getText().toString()));
				data.put("pwd", Md5Encoder.encode(editPassword.getText().toString()));
				data.put("appid", getResources().getString(R.string.user_id));
				data.put("dtoken", Utils.getDeviceToken(mContext));
				data.put("device_token", Utils.getDeviceToken(mContext));
				data.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());
				if (gps != null){
					data.put("last_access_lat", "" + gps.getLatitude());
					data.put("last_access_lng", "" + gps.getLongitude());
				}
				if( SessionProvider.haveLoginToken(LoginViewActivity.this) )
					data.put("token", SessionProvider.getSessionToken(LoginViewActivity.this));

				try {
					// Validation order is e-mail length, e-mail format, password length, then
					// network. Each failure shows one alert and hides the progress dialog, e.g. "
					// a " trims to "a", whose length of 1 fails the first check.
					String email = editEmail.getText().toString().toLowerCase().trim();
					String password = editPassword.getText().toString().toLowerCase().trim();
					if( email.length() <= 1 ){
						showAlertWithText(getResources().getString(R.string.email_hint));
						hideProgressDialog();
					} else if( !EmailUtils.isValidAddress(email) ){
						showAlertWithText(getResources().getString(R.string.email_field_error));
						hideProgressDialog();
					} else if( password.length() <= 1 ){
						showAlertWithText(getResources().getString(R.string.password_hint));
						hideProgressDialog();
					} else if( haveNetConnection() ){
						// A second tap cancels the running login task before a new one starts, so
						// only the latest request reaches onPostExecute.
						if(authTask != null)
							authTask.cancel(true);
						authTask = new LoginAuthTask(data);
						authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.appbuilder.example/auth/dologin.php?");
					} else {
						hideProgressDialog();
						showAlertBoxForWIFI();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Logs out of any current Facebook session before starting a new login, whose result arrives
	 * in mOnLoginListener.
	 */
	private View.OnClickListener fbAccessListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Logger.onChannel(Channel.DEBUG,"# Facebook Login clicked");
			SimpleFacebook.getInstance().logout(null);
			SimpleFacebook.getInstance().login(mOnLoginListener);
		}
	};
	
	/**
	 * Removing isChild before super.onCreate means anything the base class reads from the intent
	 * during setup no longer finds it when backDisabled or isNotChild is present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if( Utils.hasBundleValue(getIntent(),"backDisabled") || Utils.hasBundleValue(getIntent(),"isNotChild")){
			Utils.removeBundleValue(getIntent(), "isChild");
		}
		super.onCreate(savedInstanceState);
		// Must exist before startActivity() runs, because askForPermissions uses it to request
		// push permission.
		pushNotificationManager = new PushNotificationManager(this, null);
		setContentView(R.layout.login_layout,R.id.container);
		// The GPS tracker created here supplies coordinates to all three request builders, so it
		// must exist before any button is tapped.
		gps = new GPSTracker(mContext);
		onCreateContentView();
		// Unless app_std_require_login_at_startup is present and equals "yes" ignoring case, a
		// back button is forced. With "YES" the back and menu buttons are hidden instead, leaving
		// no navbar way out of the screen.
		if( !IPConstants.app_settings.containsKey("app_std_require_login_at_startup")
				|| IPConstants.getKeySafely("app_std_require_login_at_startup") == null
				|| IPConstants.getKeySafely("app_std_require_login_at_startup").compareToIgnoreCase("yes") != 0
				){
			forceBackButton();
		} else {

			if( mBackButton != null){
				mBackButton.setVisibility(View.GONE);
			}
			if( mMenuButton != null){
				mMenuButton.setVisibility(View.GONE);
			}

		}

		hideProgressDialog();
		// When opened with backDisabled or isNotChild, the left navbar slot shows the menu button,
		// which opens the side drawer, instead of a back button. Both buttons are looked up in the
		// header if the base class has not set them.
		if( Utils.hasBundleValue(getIntent(),"backDisabled") || Utils.hasBundleValue(getIntent(),"isNotChild")){
			Utils.removeBundleValue(getIntent(), "isChild");
			setNavigationButtons("f036",MIANavBarComponent.NavbarActions.LEFT_BUTTON_ACTION_MENU);
			if (mBackButton == null)
				mBackButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_back);
			if (mBackButton != null){
				mBackButton.setVisibility(View.GONE);
			}
			if( mMenuButton==null)
				mMenuButton =(CustomNavButton) headerContainer.findViewById(R.id.btn_menu);
			if( mMenuButton != null) {
				mMenuButton.setVisibility(View.VISIBLE);
				mMenuButton.setIcon( "f036" );
				// The menu icon takes the navbar icon colour from settings, like the title text.
				mMenuButton.setTextColor(
						ColorParser.parseColor(IPConstants.getKeySafely(
								"app_navbar_icons_color")));
				mMenuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu_drawer.openDrawer(Gravity.LEFT);
					}
				});
			}

		}

	}

	/**
	 * Replaces the header logo with a text title whose font, size and colour come from settings.
	 * Float.parseFloat throws NumberFormatException if the size setting is not a number.
	 */
	@Override
	public void ableNavText(String title, int color){
		TextView name;
		ImageView imageView;
		name = (TextView) header.findViewById(R.id.text_center);
		imageView = (ImageView) header.findViewById(R.id.logo_container);
		imageView.setVisibility(View.GONE);
		name.setVisibility(View.VISIBLE);
		name.setText(title);
		name.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_navbar_title_font")));
		name.setTextSize(Float.parseFloat(IPConstants.getKeySafely("app_std_navbar_title_font_size")));
                name.setTextColor(color);
	}

    /**
     * Builds the screen's widgets and wires their listeners; onCreate calls it after
     * setContentView, so the views it looks up already exist.
     */
    @Override
	public void onCreateContentView() {

		Drawable bgDrawable =null;
		// The custom login background is tried first and main_bg is used if it yields null. If
		// loading throws, the drawable stays null and only the grey background colour shows.
		try {
                    bgDrawable = BitmapLoader.getImage( IPConstants.getKeySafely("app_custom_login_bg") , getActivity());
                    if(bgDrawable == null){
                        bgDrawable = BitmapLoader.getImage( IPConstants.getKeySafely("main_bg") , getActivity());
                    }
                    
                    
		} catch (Exception e) {
			e.printStackTrace();
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);
                backgroundImage.setBackgroundColor(0xffafafaf);
		backgroundImage.setImageDrawable(bgDrawable);

                String navTitle = IPConstants.getKeySafely("app_std_login_view_title");
                int navTextColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
                // The text title is shown unless app_navbar_uses_logo is present and differs from
                // "NO" ignoring case; in that case the header is left untouched.
                if(IPConstants.app_settings.containsKey("app_navbar_uses_logo")
                                && IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") != 0){
                //ignore logo for Login View
                } else {
                    ableNavText(navTitle, navTextColor);
                }

        try {
			mView = findViewById(R.id.container);

            hideProgressDialog();

            // Records whether the activity returned by getActivity() is hosted inside an
            // ActivityGroup.
            if ( getActivity() != null && getActivity() instanceof ActivityGroup ) {
		    	instanceOfTabGroup = true;
            }
            MemCacheableImageView appLogo = (MemCacheableImageView) mView.findViewById(R.id.app_logo_view);
            // matches is a case-sensitive whole-string test, so only exactly "YES" shows the login
            // logo. In every other case the logo view is INVISIBLE and still takes its space.
            if( IPConstants.app_settings.containsKey("app_std_login_logo")
                    && IPConstants.getKeySafely("app_std_require_login_at_startup").matches("YES")){
            	appLogo.loadImage(IPConstants.getKeySafely("app_std_login_logo"), true, null);
            }else 
            	appLogo.setVisibility(View.INVISIBLE);
            
	        editEmail = (ElevationEditText) mView.findViewById(R.id.edit_text_email);
	        editPassword = (ElevationEditText) mView.findViewById(R.id.edit_text_password);
            // Both text fields get the same drawable built from white as the base colour.
            editEmail.setBackgroundDrawable(Utils.getCustomDrawable(this,0xffffffff,-1, -1,0.f,2,0.f));
	        editPassword.setBackgroundDrawable(Utils.getCustomDrawable(this,0xffffffff,-1, -1,0.f,2,0.f));

	        buttonLogin = (Button)mView.findViewById(R.id.button_login);
                buttonLogin.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("login_btn_text_color")));
                
                // The pressed shade is derived from login_btn_color by
                // ColorParser.getPressedColor, so only one colour setting is needed per button.
                int normalColor = ColorParser.parseColor(IPConstants.getKeySafely("login_btn_color"));
                int pressedColor = ColorParser.getPressedColor(normalColor);
	        buttonLogin.setBackgroundDrawable( Utils.getCustomDrawable(this, normalColor, pressedColor, 0, 0f, 2f, 0.f));
	        buttonLogin.setOnClickListener(accessListener);

	        buttonLoginFacebook = (Button)mView.findViewById(R.id.button_login_facebook);
	        buttonLoginFacebook.setTextColor(0xffffffff);
                // The Facebook button uses fixed colours rather than settings.
                normalColor = 0xFF3b5998;
                pressedColor = 0xFF2b4988;
	        buttonLoginFacebook.setBackgroundDrawable(Utils.getCustomDrawable(this,normalColor, pressedColor , 0, 0.f, 2f, 0.f));
	        buttonLoginFacebook.setOnClickListener(fbAccessListener);

	        // Prefills the e-mail that onStop saved the last time this screen stopped.
	        String user_email = mAppPreference.getString("user_email");
	        if( Utils.isNotEmpty(user_email)) {
	            editEmail.setText(user_email);
	        }
            
	        buttonRegister = (Button)mView.findViewById(R.id.button_register);
                buttonRegister.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("registration_btn_text_color")));

                // The register button reuses the login button's colour setting, paired with its
                // own text colour.
                normalColor = ColorParser.parseColor(IPConstants.getKeySafely("login_btn_color"));
                pressedColor = ColorParser.getPressedColor(normalColor);
	        buttonRegister.setBackgroundDrawable(Utils.getCustomDrawable(this,normalColor, pressedColor, 0, 0.f, 2f, 0.f));
            
	        // Without a network only the Wi-Fi alert appears. The form route starts
	        // NavigationFactory's intent for "777" without asking for a result. The other route
	        // starts the controller class registered as "registrationviewcontroller" for result
	        // code 98. Both forward backDisabled.
	        buttonRegister.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	
			        	if( haveNetConnection() ) {

							try {
								if(getResources().getString(R.string.is_form_registration).equalsIgnoreCase("true")){
									Intent registrationFormIntent = NavigationFactory.getInstance().getIntentByInstance(mContext,"777");
									if(Utils.hasBundleValue(getIntent(),"backDisabled")) {
										Utils.copyBundleValue("backDisabled", "YES", registrationFormIntent);
									}
									if(registrationFormIntent != null)
										NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(),registrationFormIntent );
								} else {
						            Class<?> classControler = Factory.of(Controller.class).getControllerClass("registrationviewcontroller");
									Intent startIntent = new Intent(LoginViewActivity.this,classControler);
									if( Utils.hasBundleValue(getIntent(),"backDisabled"))
										Utils.copyBundleValue("backDisabled","YES",startIntent);
									NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivity.this, startIntent, REGISTRATION_VIEW_ACTIVITY_CODE);

								}
							} catch(ActivityNotFoundException e){
								e.printStackTrace();
							}

			        	} else {
			        		showAlertBoxForWIFI();
			        	}

					}
				});

        } catch (NumberFormatException e) {
        	e.printStackTrace();
        }
        
        // The Facebook button stays visible only when the is_fb_login_visible resource equals
        // "true" ignoring case.
        try{
        	if(!getResources().getString(R.string.is_fb_login_visible).equalsIgnoreCase("true"))
        		buttonLoginFacebook.setVisibility(View.GONE);
        } catch( Exception e){
        	e.printStackTrace();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
        // Pairs with FlurryAgent.onEndSession in onStop so each visible period is one analytics
        // session.
        Utils.registerFlurryAgent(this);
	    }

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		 
		 // Saves whatever is typed in the e-mail field, even if empty, for the prefill in
		 // onCreateContentView.
		 if(mAppPreference != null && editEmail != null)
			 mAppPreference.putString("user_email", editEmail.getText().toString());
	    super.onStop();
	    
	    }
	
	/**
	 * A registration result left in ObjectStore under this key is used once: it is removed, then
	 * replayed through onActivityResult with code 97, so it gets the same handling as a normal
	 * activity result.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ObjectStore store = new ObjectStore(this);
		if( store.contains("FacebookRegistrationActivityResultCode") ){
			int resultCode = store.get("FacebookRegistrationActivityResultCode", Integer.class);
			store.remove("FacebookRegistrationActivityResultCode");
			onActivityResult(LoginViewActivity.FACEBOOK_REGISTRATION_ACTIVITY_CODE, resultCode, null);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    }

	/**
	 * The granted and requested lists are joined only for the log line. The request always asks
	 * for both permissions, and success continues to startActivity() even if some were declined.
	 */
	private void askPermissions(){

        String grantedPermissions = "";
        for(String s: SimpleFacebook.getInstance().getGrantedPermissions()){
            grantedPermissions += s + ", ";
        }
        String requestedPermissions = "";
        for(Permission s: permissions){
            requestedPermissions += s.toString() + ", ";
        }
		
		Logger.onChannel(Channel.DEBUG,"# ARE ALL PERMISSION GRANTED ? " + grantedPermissions + " VS " + requestedPermissions);
		
	    SimpleFacebook.getInstance().requestNewPermissions(permissions, new OnNewPermissionsListener()
	    {
			@Override
			public void onSuccess(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions)
			{
				Logger.onChannel(Channel.DEBUG,"# FACEBOOK PERMISSIONS SUCCESS!");
				
				for( Permission p : acceptedPermissions ){
					Logger.onChannel(Channel.DEBUG,"# ACCEPTED : " + p.getValue());
				}
				for( Permission p : declinedPermissions ){
					Logger.onChannel(Channel.DEBUG,"# DECLINED : " + p.getValue());
				}
                                
                startActivity();
			}
			
			// Failure, exception and cancel only log, so the user stays on this screen, which
			// FbLoginAuthTask has already saved as logged in.
			@Override
			public void onFail(String reason)
			{
				Logger.onChannel(Channel.DEBUG,"# FAILED. REASON : " + reason );
			}
			
			@Override
			public void onException(Throwable throwable)
			{
				throwable.printStackTrace();
			}
			
			@Override
			public void onCancel()
			{
				Logger.onChannel(Channel.DEBUG,"# CANCELED.");

			}
		});
	}
	
	/**
	 * A private no-argument method, separate from the inherited startActivity(Intent) overloads.
	 * It is the single exit after any successful login or registration.
	 */
	private void startActivity(){
		
		try {
			
			// If getSessionToken returns null, the exception is caught and the rest of the try
			// block is skipped. The loyalty call after the block still runs.
			if(SessionProvider.getSessionToken(LoginViewActivity.this).length()>1)
				Utils.removeBundleValue(getIntent(),"closePreviousActivityOnBackPressed");
			// Tells a live tab bar or dashboard to update its target before this screen finishes.
			if(AppTabBarActivity.getAppTabBarActivity() != null)
				AppTabBarActivity.getAppTabBarActivity().setTabIntentTo();
			if(DashBoardActivity.getDashBoardActivity() != null)
				DashBoardActivity.getDashBoardActivity().setDashIntentTo();
			AppPreference.getInstance(this).putString("finish","");
			// finish() only schedules the activity's end, so the push permission request below is
			// still made from this instance.
			LoginViewActivity.this.finish();
            askForPermissions(new PushNotificationManager.PushNotificationManagerCallback() {
                @Override
                public void onRequestDone(boolean result) {
					Logger.onChannel(Channel.DEBUG,"@ PUSH-NOTIFICATIONS: DONE, RESULT IS " + result);
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Records a daily access for loyalty after every call to this method, outside the try so
		// an earlier failure does not skip it.
		LoyaltyManager.loyaltyCall(this, null, LoyaltyManager.CallType.DAILY_ACCESS);
	}
	
	/**
	 * Takes string resource ids; with no mContext nothing is shown, and a failure while building
	 * or showing the dialog is only printed.
	 */
	private void accessDeniedAlert(int message_title,int message_text){
	    	if(mContext !=null)
	    	{
	    	try{
	    		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
	    		dialog.setTitle(message_title);
	            dialog.setMessage(message_text);
	            dialog.setIcon(R.drawable.icon_alert);
		    	dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface id, int which) {
		    			id.cancel();
		    		}
		    	});
		    	dialog.show();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		}}
	    }
	
	/**
	 * Same dialog as accessDeniedAlert but with plain strings; the int overload below resolves
	 * resource ids and delegates here.
	 */
	private void userExistedAlert(String message_title,String message_text){
		if(mContext !=null){
			
			
    	try{
    		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
    		dialog.setTitle(message_title);
            dialog.setMessage(message_text);
            dialog.setIcon(R.drawable.icon_alert);
             	    	
	    	dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface id, int which) {
	    			id.cancel();
	    		}
	    	});
	    	
	    	dialog.show();
    	}catch(Exception e){
    		e.printStackTrace();
    		}
		}
	}
	private void userExistedAlert(int message_title,int message_text){
		userExistedAlert(getString(message_title), getString(message_text));
	}
	
	/**
	 * Hides the progress dialog before showing the generic error, so a failed step does not leave
	 * a spinner over the alert.
	 */
	private void unKnownError(int linenumber){
		hideProgressDialog();
    	if(mContext !=null){
		try{
    		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
    		dialog.setTitle(getResources().getString(R.string.unknown_error_title));
            dialog.setMessage(getResources().getString(R.string.unknown_error_message));
             	    	
	    	dialog.setIcon(R.drawable.icon_alert);
	    	dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface id, int which) {
	    			id.cancel();
	    		}
	    	});
	    	
	    	dialog.show();
		}catch(Exception e){
			e.printStackTrace();
			}
		}
    }
	
	/**
	 * Uses the framework AlertDialog on this activity, unlike the other alerts, which use the
	 * support dialog on mContext.
	 */
	private void showAlertWithText(String string) {

        android.app.AlertDialog.Builder customdialog = new android.app.AlertDialog.Builder(this);
        customdialog.setMessage( string );
        customdialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                
                        }
                                 });
        customdialog.show();

}

	
    /**
     * Posts the password login form. onPreExecute shows a progress dialog, doInBackground returns
     * the raw response body, and onPostExecute decides the outcome.
     */
    private class LoginAuthTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;
       
        public LoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
        	
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.app_name), getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... uri) {
        	
        	final String METHOD_NAME="LoginAuthTask";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            String responseText = "";

            try {
                // Parameters go out as a URL-encoded form body. composeUrl is used only to build
                // the masked text for the log.
                List<NameValuePair> params = new ArrayList<NameValuePair>();   
                for(Map.Entry<String, String> entry : mData.entrySet()) {
                	Logger.onChannel(Channel.DEBUG,"# LOGIN-AUTH-POST-URI PARAM : " + entry.getKey());
                	params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }

                httppost.setEntity(new UrlEncodedFormEntity(params));
                String postUrl = composeUrl(uri[0], params);
                Logger.onChannel(Channel.DEBUG,"# LOGIN-AUTH-POST-URI : " + postUrl);
                
                try {
               		HttpResponse response = httpclient.execute(httppost);
               		responseText = EntityUtils.toString(response.getEntity());
               		
               		Logger.onChannel(Channel.DEBUG,"# " + METHOD_NAME + " response : " + responseText);

                	} catch (UnknownHostException e) {
						e.printStackTrace();
				} 
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            	} catch (Exception e) {
            		e.printStackTrace();
            		}
            // Any network or encoding failure leaves responseText as "", which onPostExecute
            // treats as a failed login.
            return responseText;
        }

        @SuppressWarnings("rawtypes")
		@Override
        protected void onPostExecute(String response) {
        	
        	final String METHOD_NAME = "LoginAuthTask";
        	
        	boolean requestFailed=false;
        	
        	// Null, empty or whitespace-only bodies go to handleResult(8, ""), which shows the
        	// access-denied dialog because the type is not "tvtoast".
        	if( response == null || response.trim().equals("") ){
        		
        		handleResult(8,"");
        		
        	} else {
                try {
                	   JSONObject jObject = new JSONObject(response);
                	   Iterator i = jObject.keys();
                       String code="";
                       String message="";
                       String currentKey;
                       HashMap<String,String> sessionMap = new HashMap<String, String>();
                       // Every key of the response is copied as a string into sessionMap. The mere
                       // presence of a "code" or "message" key marks the request failed, whatever
                       // its value, e.g. {"code":"0"} still fails.
                       while( i.hasNext() ){
                    	
                    	currentKey = (String)i.next();
                    	sessionMap.put(currentKey, jObject.optString(currentKey));
                       
                    	if ( currentKey.equals("code") || currentKey.equals("message") ){
                    		if(currentKey.equals("code"))
                    			code = jObject.optString("code");
                    		else if(currentKey.equals("message"))
                    			message = jObject.optString("message");
                    		requestFailed  = true;
                    	}
                    	
                    	Logger.onChannel(Channel.DEBUG,"# " + METHOD_NAME + " param : {" + currentKey + " = " + jObject.optString(currentKey) + "}");
                    	// The image URL is saved as soon as it appears, even when the response
                    	// later counts as a failure.
                    	if(currentKey!= null && jObject!= null & currentKey.equalsIgnoreCase(UserData.KEY_IMAGE_URL))
                    		UserData.getInstance(getContext()).save(currentKey,jObject.optString(currentKey));
                    }
                    
                    Logger.onChannel(Channel.DEBUG,"# " + METHOD_NAME + " CODE : " + code);
                    Logger.onChannel(Channel.DEBUG,"# " + METHOD_NAME + " MESSAGE : " + message);
                    
                    if( !requestFailed ){
                    	
                    	// The username becomes the response's email field, or null if the server
                    	// sent none.
                    	sessionMap.put("username",sessionMap.get("email"));
                    	try{
	                    	// Reading the Facebook token may throw when no Facebook login
	                    	// happened, so it is guarded separately and the login continues
	                    	// without it.
	                    	sessionMap.put("fb_token",SimpleFacebook.getInstance().getToken());
                    	}catch(Exception e)
                    	{
                    		e.printStackTrace();
                    	}
                    	UserData.getInstance(mContext).saveUserData(sessionMap);
                    	AppPreference.getInstance(mContext).putString("full_name", composeFullName(sessionMap.get(UserData.KEY_USER_FIRST_NAME),sessionMap.get(UserData.KEY_USER_NICK_NAME),sessionMap.get(UserData.KEY_USER_SURNAME)));
                    	try{
                    		AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN,SimpleFacebook.getInstance().getToken());
                    	}catch(Exception e){
                    		e.printStackTrace();
                    	}
        				hideProgressDialog();
        				
        	        	// Marks this session as a password login, as opposed to the true that
        	        	// FbLoginAuthTask stores.
        	        	mAppPreference.putBoolean("fb_login", false);
        				MIAUserSessionManager.getInstance(mContext).login();
        				
                		Logger.onChannel(Channel.DEBUG,"# CALLING startActivity() from LoginAuthTask");
                		startActivity();
                		
            		    } else {
        		    	
        		    		handleResult(8,"");
            		    
            		    }
               
                    } catch (JSONException e) {
                   	 		e.printStackTrace();
                   	 		handleResult(8,"");
                   	 		} 
        		}
        	}
    }

    /**
     * Posts the Facebook login form built by handleExistedUserResult for code 407; its response is
     * parsed the same way as LoginAuthTask's.
     */
    private class FbLoginAuthTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;
        public FbLoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
        	
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.facebook_login_title), getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... uri) {
        	
        	final String METHOD_NAME = "FbLoginAuthTask";
            HttpClient httpclient = new DefaultHttpClient();
            Logger.onChannel(Channel.DEBUG,"# TEST NO CHANGES");
            HttpPost httppost = new HttpPost(uri[0]);
            String responseText = "";
            
            try{
           	
                List<NameValuePair> params = new ArrayList<NameValuePair>();   
                for(Map.Entry<String, String> entry : mData.entrySet()) {
                  Logger.onChannel(Channel.DEBUG,"# FB-LOGIN-AUTH-POST-URI PARAM : " + entry.getKey());
                  // Values are trimmed before sending. A null value throws inside the try, and the
                  // resulting empty response counts as a failure.
                  params.add(new BasicNameValuePair(entry.getKey(), entry.getValue().trim()));
                }
                
                httppost.setEntity(new UrlEncodedFormEntity(params));
                String postUrl = composeUrl(uri[0], params);
                Logger.onChannel(Channel.DEBUG,"# FACEBOOK-LOGIN-POST-URI : " + postUrl);
                
                try {
                	
               		HttpResponse response = httpclient.execute(httppost);
               		responseText = EntityUtils.toString(response.getEntity());
               		Logger.onChannel(Channel.DEBUG,"# " + METHOD_NAME + " response : " + responseText);

                	} catch (UnknownHostException e) {
						e.printStackTrace();
				} 
            	} catch (UnsupportedEncodingException e) {
            		e.printStackTrace();
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            return responseText;
            }

        @SuppressWarnings("rawtypes")
		@Override
        protected void onPostExecute(String response) {
                      
        	final String METHOD_NAME = "FbLoginAuthTask";

        	boolean requestFailed = false;		
                
        	// isNotEmpty returning false means there is no usable body, so the Facebook login is
        	// reported as failed.
        	if( !Utils.isNotEmpty(response) ){
             handleResult(8,"");

        	} else {
        		try {
        				JSONObject jObject = new JSONObject(response);
                   	 	Iterator i = jObject.keys();
                   	 	
	                    String code="";
	                    String message="";
	                    String currentKey;
	                    HashMap<String,String> sessionMap = new HashMap<String, String>();
	                    
	                    // The same rule as the password login applies: any "code" or "message" key
	                    // in the response means failure.
	                    while( i.hasNext() ){
	                    	
	                    	currentKey = (String)i.next();
	                    	sessionMap.put(currentKey, jObject.optString(currentKey));
	                       
	                    	if( currentKey.equals("code") || currentKey.equals("message") ){
	                    		if(currentKey.equals("code"))
	                    			code = jObject.optString("code");
	                    		else if(currentKey.equals("message"))
	                    			message = jObject.optString("message");
	                    		requestFailed = true;
	                    		}
	                    	
	                    	Logger.onChannel(Channel.DEBUG,"# " + METHOD_NAME + " param : {" + currentKey + " = " + jObject.optString(currentKey) + "}");
	                    	if(currentKey!= null && jObject!= null & currentKey.equalsIgnoreCase(UserData.KEY_IMAGE_URL))
	                    		UserData.getInstance(getContext()).save(currentKey,jObject.optString(currentKey));
	                    }
	                    
	                    Logger.onChannel(Channel.DEBUG,"# " + METHOD_NAME + " CODE : " + code);
	                    Logger.onChannel(Channel.DEBUG,"# " + METHOD_NAME + " MESSAGE : " + message);
	                    
	                    if( !requestFailed ){
	                    
	            		    sessionMap.put("username",sessionMap.get("email"));
	                    	sessionMap.put("fb_token",SimpleFacebook.getInstance().getToken());
	                    	UserData.getInstance(mContext).saveUserData(sessionMap);
	                    	AppPreference.getInstance(mContext).putString("full_name", composeFullName(sessionMap.get(UserData.KEY_USER_FIRST_NAME),
	                    			sessionMap.get(UserData.KEY_USER_NICK_NAME),sessionMap.get(UserData.KEY_USER_SURNAME)));
	        				AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN,SimpleFacebook.getInstance().getToken());
	        				hideProgressDialog();
	        				
	        	        	// Marks this session as a Facebook login.
	        	        	mAppPreference.putBoolean("fb_login", true);
	        				MIAUserSessionManager.getInstance(mContext).login();
	        				
	                		Logger.onChannel(Channel.DEBUG,"# CALLING startActivity() from FbLoginAuthTask");
	                		// Leaves at once when public_profile and either email or contact_email
	                		// are already granted; otherwise askPermissions asks again and
	                		// proceeds on success.
	                		if(SimpleFacebook.getInstance().getGrantedPermissions().contains("public_profile") &&
	                				( SimpleFacebook.getInstance().getGrantedPermissions().contains("email") || 
	                						SimpleFacebook.getInstance().getGrantedPermissions().contains("contact_email")))
	                			startActivity();
	                		else
	                			askPermissions();
	            		    } else {
	        		    	
	        		    		handleResult(8,"");
	            		    
	            		    }
		               
		                    } catch (JSONException e) {
		                   	 		e.printStackTrace();
		                   	 		handleResult(8,"");
		                   	 		} 
		        		}
		        	}
    }

    /**
     * Asks the server whether the Facebook e-mail already has an account; only the code in its
     * reply matters, and handleExistedUserResult acts on it.
     */
    private class UserExistTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;
        public UserExistTask(HashMap<String, String> data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
        	
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.facebook_login_title), getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... uri) {
        	
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            String responseText = "";
          
            if( mData == null )
            	unKnownError(672);
            
            try{
           	
                List<NameValuePair> params = new ArrayList<NameValuePair>();   
                
                for(Map.Entry<String, String> entry : mData.entrySet()) {
                	// Null values are sent as empty strings, and other values are trimmed.
                	params.add(new BasicNameValuePair(entry.getKey(),  entry.getValue() != null ? entry.getValue().trim() : ""));
                }         
                
                httppost.setEntity(new UrlEncodedFormEntity(params));
                String postUrl = composeUrl(uri[0], params);
                Logger.onChannel(Channel.DEBUG,"# USER-EXISTS-POST-URI : " + postUrl);
                
                try {
                	
               		HttpResponse response = httpclient.execute(httppost);
               		responseText = EntityUtils.toString(response.getEntity());
               		Logger.onChannel(Channel.DEBUG,"# UserExistTask call response : " + responseText);
                	} catch (UnknownHostException e) {
						e.printStackTrace();
				} 
            	} catch (UnsupportedEncodingException e) {
            		e.printStackTrace();
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            return responseText;
            }

		/**
		 * Only the code and message keys are read, matched ignoring case. An empty body or invalid
		 * JSON shows the generic error instead of reaching handleExistedUserResult.
		 */
		@SuppressWarnings("rawtypes")
		@Override
        protected void onPostExecute(String response) {
                      
        	if(Utils.isNotEmpty(response)){
                try {
               	 JSONObject jObject = new JSONObject(response);
               	 Iterator i = jObject.keys();
               	 String code="";
                   String message="";
                   String currentKey;
                   while(i.hasNext()){
                		       	
                	currentKey = (String)i.next();
                	if(currentKey.equalsIgnoreCase("code"))
                		code = jObject.optString(currentKey);
                	if(currentKey.equalsIgnoreCase("message"))
                		message = jObject.optString(currentKey);
                	}
               
                	handleExistedUserResult(code,message,"");
                   
                   } catch (JSONException e) {
                   	 e.printStackTrace();
                   	 unKnownError(721);
                   	 } 
        		} else {
        			
        			unKnownError(724);
        		
        				}
        			}
    }

    /**
     * Only result 8 is handled. Type "tvtoast" shows a snackbar and any other type the
     * access-denied dialog; other results only hide the progress dialog.
     */
    private void handleResult(int result, String type){
    	
    	hideProgressDialog();
    	
    	switch(result){
    	
	    	case 8:{
	    		if(type.equalsIgnoreCase("tvtoast"))
	    			UXUtils.showSimpleSnackBar(this,mContext.getResources().getString(R.string.login_failure_toast));
	    		else
	    			accessDeniedAlert(R.string.login_failure_title,R.string.login_failure_text);
				break;
			}
    	}
    }
    
    /**
     * Routes on the exists-check code: 406 opens Facebook registration, 407 signs in with
     * Facebook, 404 shows the account-exists alert, and anything else shows the generic error.
     */
    private void handleExistedUserResult(String code,String message,String type){
    	
    	if(code.equals("406")){
    		Logger.onChannel(Channel.DEBUG,"# handleExistedUserResult : USER_NOT_EXISTS_TOKEN");  		
    		Intent intent = new Intent( mContext, FacebookRegistrationActivity.class );
    		Utils.copyBundleValue("activity_name", "FacebookRegistrationActivity",intent);
    		Utils.copyBundleValue("isChild","true",intent);
    	    // The profile bundle built in onComplete goes under KEY_PROFILE. putExtras then copies
    	    // every extra of this screen's intent, so a same-named key there replaces
    	    // activity_name or isChild set above.
    	    intent.putExtra(UserData.KEY_PROFILE,bundle);

    	    if(getIntent() != null)
    	    	intent.putExtras(getIntent());  
    	    
	    	if( Utils.hasBundleValue(getIntent(),"backDisabled"))
	    		Utils.copyBundleValue("backDisabled","YES",intent);
	    	
 	        NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(this,intent,FACEBOOK_REGISTRATION_ACTIVITY_CODE);
			
    		} else if(code.equals("407")) {
    			Logger.onChannel(Channel.DEBUG,"# handleExistedUserResult : IS_FB_USER");
    			if(haveNetConnection()){
        		
	        			HashMap<String,String> data = new HashMap<String, String>();
	        			// Depends on profile set by the earlier profile callback; the request
	        			// repeats the e-mail, token and id the exists check used, plus device,
	        			// locale and location data.
	        			data.put("email", Md5Encoder.encode(profile.getEmail()));
	        			data.put("fb_access_token", SimpleFacebook.getInstance().getToken());
	        			data.put("fb_user_id", profile.getId());
	        			data.put("appid", getResources().getString(R.string.user_id));
                                data.put("dtoken", Utils.getDeviceToken(mContext));
                                data.put("device_token", Utils.getDeviceToken(mContext));
	        			data.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());
	                    if (gps!= null){
	                        data.put("last_access_lat", "" + gps.getLatitude());
	                        data.put("last_access_lng", "" + gps.getLongitude());
	                    }
	        			if( SessionProvider.haveLoginToken(LoginViewActivity.this) )
	        				data.put("token", SessionProvider.getSessionToken(LoginViewActivity.this));
	        			
        		        // Cancels an earlier Facebook login task so only the newest response is
        		        // acted on.
        		        if(fbAuthTask != null)
                                            fbAuthTask.cancel(true);
                                        fbAuthTask = new FbLoginAuthTask(data);
                                        fbAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.appbuilder.example/auth/dofblogin.php?");
					        		
    			} else {
	    			showAlertBoxForWIFI();
	    		}
			
    		} else if(code.equals("404")) {
    			//open alert user existed
    			Logger.onChannel(Channel.DEBUG,"# handleExistedUserResult : USER_EXISTS_TOKEN");
    			userExistedAlert(R.string.user_existed_title,R.string.user_existed_message);
    		} else {
	    			Logger.onChannel(Channel.DEBUG,"# handleExistedUserResult : UNKNOWN");	  
	    			unKnownError(959);
	    		}
    	hideProgressDialog();
    	}

    // Builds a loggable form of the request URL; parameter values are masked
    private String composeUrl(String url, List<NameValuePair> params ){
    	
    	// A null url gives "", and a null or empty parameter list returns the url unchanged.
    	if( url==null ){
    		return "";
    	} else if( params==null || params.size()==0 ){
    		return url;
    	} else {
    	
    		String computedUrl = url;
    		
    		// Example: "a.php" with params usr and pwd becomes "a.php?usr=***&pwd=***". A url
    		// already ending in "?" gets no second one. The order follows the HashMap's iteration,
    		// so it is not fixed.
    		if(!computedUrl.endsWith("?"))
    			computedUrl += "?";
    		
    		for(NameValuePair p : params){
        		Logger.onChannel(Channel.DEBUG,"# " + p.getName());
        		computedUrl+=( (computedUrl.endsWith("?") ? "" : "&") + p.getName() + "=***");
        		}
    		
    			return computedUrl;
    			
    		}
    	}

    /**
     * Skips null or empty parts and puts one space between those kept, e.g. (null, "B", "C") gives
     * "B C" and three empty parts give "".
     */
    private String composeFullName(String first,String middle, String last ){
    	
    	String name="";
       	if( first!=null && first.length()>0 )
       		name+=first;
       	if( middle!=null && middle.length()>0 ){
       		if( name.length()>0 )
       			name+=" ";
       		name+=middle;
        }
       	if( last!=null && last.length()>0 ){
       		if( name.length()>0 )
       			name+=" ";
       		name+=last;
       	}
       	return name;
   }
    
	/**
	 * Returns the parent of the inherited activity field when the intent has fromParent equal to
	 * "yes" ignoring case and that parent exists. Otherwise it returns activity, or this when
	 * activity is null.
	 */
	@Override
	public Activity getActivity(){
		Activity currentActivity = this;
		Intent intent = getIntent();
		if ( intent != null && activity != null && (intent.hasExtra("fromParent") 
				&& intent.getStringExtra("fromParent")
				.equalsIgnoreCase("yes")) && activity.getParent() != null ){
			
		    currentActivity = activity.getParent();
		}
		else if( activity != null ){
			currentActivity = activity;
		}	
		return currentActivity;
	}

	@Override
	public void onBackPressed() {

		// Back does nothing while the intent carries backDisabled; otherwise the default back
		// handling runs.
		if( !Utils.hasBundleValue(getIntent(),"backDisabled")){
			if( !Utils.hasBundleValue(getIntent(),"backDisabled"))
				super.onBackPressed();
			else if( !Utils.hasBundleValue(getIntent(),"isChild"))
				finish();
		}
	}
	
	/**
	 * Cancelling the tasks means AsyncTask calls onCancelled instead of onPostExecute, so no
	 * dialog or navigation runs against a destroyed screen.
	 */
	@Override
	public void onDestroy(){
		if(authTask != null)
			authTask.cancel(true);
		if(fbAuthTask != null)
			fbAuthTask.cancel(true);
		if( userExistTask != null )
			userExistTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Clearing the ObjectStore key means a result delivered here is not replayed a second
		    // time by onResume.
		    super.onActivityResult(requestCode, resultCode, data);
                    Logger.onChannel(Channel.DEBUG,"# LOGINVIEWACTIVITY ONACTIVITY RESULT : REQ=" + requestCode + ", RES=" + resultCode);
                    
                    (new ObjectStore(this)).remove("FacebookRegistrationActivityResultCode");
                    
                     // Only RESULT_OK from one of the two registration screens counts as success;
                     // any other result leaves the user on the login screen.
                     if (resultCode == Activity.RESULT_OK && (requestCode == FACEBOOK_REGISTRATION_ACTIVITY_CODE || requestCode == REGISTRATION_VIEW_ACTIVITY_CODE)) {
                     
                         // START ACTIVITY HERE
                         startActivity();
                         
                       }
		}
    
        /**
         * The callback is set before requirePermission so the outcome of this request reaches it.
         */
        private void askForPermissions(PushNotificationManager.PushNotificationManagerCallback pushNotificationManagerCallback) {
            pushNotificationManager.setCallback(pushNotificationManagerCallback);
            pushNotificationManager.requirePermission();
        }
	
}
