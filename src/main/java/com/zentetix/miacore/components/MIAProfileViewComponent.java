/*
 * Shows a loyalty profile card that switches between a login prompt and the user's picture, name,
 * welcome text and points. A session listener flips the two layouts on login and logout, refreshes
 * the user data and asks for fresh data again. Points arrive in a dataChanged message; its
 * loyalty_center values are copied into the ObjectStore and the points are shown in pointsLbl.
 * requestData runs when components become ready, on each resume after that, and on every session
 * change. The listener is added in onCreateView and removed in onDestroyView, so these two calls
 * must stay paired.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.SessionChangeListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAUserSessionManager;
import com.zentetix.miacore.core.RoundedImageView;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class MIAProfileViewComponent extends MIABaseComponent {

    private LinearLayout profileLayout;
    private LinearLayout wrapperLogin;
    private TextView nameLbl;
    private TextView pointsLbl;

    /**
     * Holds the last points value received, as text, and is shown by updatePoints.
     */
    private String points_value = "";
    private RoundedImageView profileImage;

    private UserData userData;
    private View view;

    /**
     * Stops onResume from requesting data until onComponentsReady has run.
     */
    private boolean componentsReady = false;
    /**
     * Kept so that onDestroyView removes the same instance that was added.
     */
    private SessionChangeListener sessionChangeListener;


    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reset with each new view, so onResume waits for onComponentsReady to set it again.
        componentsReady = false;

        view = inflater.inflate(R.layout.loyalty_profile, container, false);

        wrapperLogin = (LinearLayout) view.findViewById(R.id.wrapperLogin);
        profileLayout = (LinearLayout) view.findViewById(R.id.profileWrapper);
        profileImage = (RoundedImageView) view.findViewById(R.id.profileImg);
        profileImage.setBorderColor(Color.WHITE);
        // A 3 dp border converted to pixels; at a density of 2.0 this is 6 px.
        profileImage.setBorderWidth((int) (3 * getResources().getDisplayMetrics().density));
        TextView welcomeLbl = (TextView) view.findViewById(R.id.welcomeLbl);
        nameLbl = (TextView) view.findViewById(R.id.nameLbl);
        TextView pointsDescLbl = (TextView) view.findViewById(R.id.pointsDescLbl);
        pointsLbl = (TextView) view.findViewById(R.id.pointsLbl);

        Button showCardBtn = (Button) view.findViewById(R.id.showCardBtn);
        Button login_btn = (Button) view.findViewById(R.id.login_btn);


        // A new listener is added on each onCreateView and removed in onDestroyView. Callbacks can
        // come off the UI thread, hence runOnUiThread.
        MIAUserSessionManager.getInstance(getContext()).addListener(sessionChangeListener = new SessionChangeListener() {
            @Override
            public void onUserLogin(HashMap<String, String> data) {
                // A callback that arrives while the component has no activity is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The welcome text and layouts are updated first, then setUserData
                            // reloads the image and name, and only then is fresh data requested.
                            updateWelcomeLabel();
                            profileLayout.setVisibility(View.VISIBLE);
                            wrapperLogin.setVisibility(View.GONE);
                            setUserData();
                            requestData();
                        }
                    });
                }
            }

            @Override
            public void onUserLogout() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateWelcomeLabel();
                            profileLayout.setVisibility(View.GONE);
                            wrapperLogin.setVisibility(View.VISIBLE);
                            requestData();
                        }
                    });
                }
            }
        });

        // Must be set before setUserData runs below, because setUserData reads from it.
        userData = UserData.getInstance(getActivity());

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen class is looked up by name through the controller factory.
                startActivity(new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController")));
            }
        });

        showCardBtn.setText("Visualizza carta");

        nameLbl.setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Medium"));
        welcomeLbl.setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue"));

        // Sets the starting layout from the stored login token; later changes come through the
        // session listener.
        if(!SessionProvider.haveLoginToken(getActivity())){
            profileLayout.setVisibility(View.GONE);
            wrapperLogin.setVisibility(View.VISIBLE);
        }else{
            profileLayout.setVisibility(View.VISIBLE);
            wrapperLogin.setVisibility(View.GONE);
        }

        setUserData();

        pointsDescLbl.setText("Il tuo saldo punti");

        profileImage.setBackgroundColor(Color.TRANSPARENT);
        welcomeLbl.setTextColor(Color.WHITE);

        styleComponent(view);

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RoundedImageView profileImage = (RoundedImageView) view.findViewById(R.id.profileImg);
                    profileImage.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed before super so the manager stops calling back into this view's labels.
        MIAUserSessionManager.getInstance(getContext()).removeListener(sessionChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    private void setUserData() {
        // The image is shown only when hide_user_image does not hide it and the URL is non-empty.
        String img_url = userData.getUserData(UserData.KEY_IMAGE_URL);

        boolean hideUserImage = hideUserImage();
        if (!hideUserImage && img_url != null && img_url.length() > 0)
        {
            profileImage.setVisibility(View.VISIBLE);
            profileImage.loadImage(img_url, true);
        }
        else
        {
            profileImage.setVisibility(View.GONE);
        }

        String name = userData.getUserData(UserData.KEY_USER_FIRST_NAME) + " " + userData.getUserData(UserData.KEY_USER_SURNAME);
        nameLbl.setText(name);

        updateWelcomeLabel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first request is made by onComponentsReady; later resumes refresh the data.
        if(componentsReady)
            requestData();

    }

    private void updatePoints() {
        try {
            // The label is updated on the UI thread. If the component is detached, getActivity
            // returns null and the exception is printed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pointsLbl.setText(points_value);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        // Only dataChanged is handled; its message is the data model JSON.
        if (request.getTrigger_event().equalsIgnoreCase("dataChanged")) {
            JSONObject dataModel = (JSONObject) request.getMessage();
            Boolean needsLoginOnFail = Boolean.valueOf(request.getExtra_info().toString());
            JSONObject loyalty_center = dataModel.optJSONObject("loyalty_center");

            ObjectStore objectStore = new ObjectStore(getContext());
            // Gives loyalty.points a default of "0" when it has never been stored.
            if(!objectStore.contains("loyalty.points"))
                objectStore.store("loyalty.points", "0");

            if (loyalty_center != null) {
                // Each loyalty_center key is stored with a loyalty prefix; for example points
                // becomes loyalty.points and overwrites the default.
                Iterator<String> keys = loyalty_center.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object val = loyalty_center.opt(key);
                    objectStore.store("loyalty."+key, val);
                }
                if (loyalty_center.opt("points") != null) {
                    Object points_t = loyalty_center.opt("points");
                    // A Double is truncated, so 1234.9 becomes "1234". Integers and strings are
                    // used as they are, and any other type keeps the previous value.
                    if (points_t instanceof Double ){
                        points_value = String.valueOf(((Double) points_t).intValue());
                    }
                    if(points_t instanceof  Integer)
                        points_value = String.valueOf(points_t);
                    if(points_t instanceof  String)
                        points_value = (String) points_t;

                    // Also mirrored into app_settings under user_loyalty_points.
                    IPConstants.app_settings.put("user_loyalty_points",points_value);
                }
            }
            // Runs even when loyalty_center is absent, which shows the last points value again.
            updatePoints();
        }

        return null;
    }

    @Override
    public void onComponentsReady() {
        // The flag is set first so that later resumes also request data.
        componentsReady = true;
        requestData();
    }

    private void requestData() {
        // Builds a request with the trigger name dataRequested and sends it to the uid from
        // onTargetUidRequested.
        MessageModel dataRequested = new MessageModel(null, Boolean.toString(false), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
    }

    private void updateWelcomeLabel() {
        // Session callbacks can call this method, so both lookups are guarded against a missing
        // view or label.
        if (view == null) {
            return;
        }

        TextView welcomeLbl = (TextView) view.findViewById(R.id.welcomeLbl);
        if (welcomeLbl == null) {
            return;
        }

        String gender = "";
        // This local map shadows the field and is read fresh from the singleton on every call.
        HashMap<String, String> userData = UserData.getInstance(getContext()).getAllUserData();
        if (userData != null && userData.containsKey(UserData.KEY_GENDER)) {
            gender = userData.get(UserData.KEY_GENDER);
        }

         // M or male and F or female are matched in any letter case; any other value, empty
         // included, is shown wrapped in quotes.
         if (gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("male"))
         {
        welcomeLbl.setText(R.string.welcome_him);
         }
         else if (gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("female"))
         {
           welcomeLbl.setText(R.string.welcome_her);
         }
            else
        {
            welcomeLbl.setText("\"" + gender + "\"");
        }
    }

    //Customized accessors
    private boolean hideUserImage()
    {
        boolean hideImage = false;
        try
        {
            // hide_user_image is read as a number; for example "1" hides the image. "0", a missing
            // value, missing args or a non-numeric value leave it shown, because the exception is
            // ignored and hideImage stays false.
            hideImage = Float.parseFloat(getComponent().optJSONObject("args").optString("hide_user_image")) > 0.0f;
        } catch (Exception e)
        {
        }

        return hideImage;
    }
}
