// Stand-in for com.sromku.simple.fb.SimpleFacebook (Simple Facebook library, not served here).
package com.sromku.simple.fb;

import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook sign-in and publishing. There is no Facebook SDK behind the stand-in, so it never signs
 * in: login, new permissions, profile and publish requests all end, on the main thread, in the
 * listener's onFail; there is no token and no granted permission.
 */
public final class SimpleFacebook {

    /** A Facebook access token. */
    public static final class AccessToken {

        private final String token;

        AccessToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private static final String NOT_SIGNED_IN = "Facebook sign-in is not available";

    private static final SimpleFacebook instance = new SimpleFacebook();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SimpleFacebook() {
    }

    public static SimpleFacebook getInstance() {
        return instance;
    }

    public boolean isLogin() {
        return false;
    }

    /** @return the token, or null when not signed in */
    public String getToken() {
        return null;
    }

    /** @return the access token, or null when not signed in */
    public AccessToken getAccessToken() {
        return null;
    }

    public List<String> getGrantedPermissions() {
        return new ArrayList<String>();
    }

    public void login(final OnLoginListener onLoginListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onLoginListener != null)
                    onLoginListener.onFail(NOT_SIGNED_IN);
            }
        });
    }

    /** Nothing is signed in, so logging out only tells the listener it is done. */
    public void logout(final OnLogoutListener onLogoutListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onLogoutListener != null)
                    onLogoutListener.onLogout();
            }
        });
    }

    public void requestNewPermissions(Permission[] permissions, OnNewPermissionsListener onNewPermissionListener) {
        failNewPermissions(onNewPermissionListener);
    }

    public void requestNewPermissions(List<Permission> permissions, OnNewPermissionsListener onNewPermissionListener) {
        failNewPermissions(onNewPermissionListener);
    }

    public void getProfile(Profile.Properties properties, final OnProfileListener onProfileListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onProfileListener != null)
                    onProfileListener.onFail(NOT_SIGNED_IN);
            }
        });
    }

    public void publish(Feed feed, boolean withDialog, final OnPublishListener onPublishListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onPublishListener != null)
                    onPublishListener.onFail(NOT_SIGNED_IN);
            }
        });
    }

    private void failNewPermissions(final OnNewPermissionsListener onNewPermissionListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onNewPermissionListener != null)
                    onNewPermissionListener.onFail(NOT_SIGNED_IN);
            }
        });
    }
}
