package com.zentetix.miacore.core;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.social.SharePanel;

/**
 * Root of the app's activities: holds the share panel and the cart panel of the activity, each
 * made on first use.
 */
public class NFCBaseActivity extends AppCompatActivity {

    protected SharePanel sharePanel;
    protected CartPanel cartPanel;

    public SharePanel getSharePanel() {
        // Made on first use and then kept for this activity's life; each panel is bound to this
        // activity.
        if (sharePanel == null) {
            sharePanel = new SharePanel(this);
        }
        return sharePanel;
    }

    public CartPanel getCartPanel() {
        // A cart panel exists only once something asks for it.
        if (cartPanel == null) {
            cartPanel = new CartPanel(this);
        }
        return cartPanel;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fragments get their results through the super call; the share panel is told only if it
        // was ever made.
        super.onActivityResult(requestCode, resultCode, data);
        // the shares that the share panel started for a result come back here
        if (sharePanel != null) sharePanel.onActivityResult(requestCode, resultCode, data);
    }
}
