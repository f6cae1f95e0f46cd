/*
 * Wraps a share fragment hosted in a container view of the activity and decides how each chosen
 * share target is sent. open adds the fragment the first time and reopens it afterwards; dispatch
 * maps the target's package, and for Twitter also its activity, to an intent type and hands it
 * with the stored contents to ShareIntentDispatcher inside a TaskBuilder task whose post step
 * closes the panel. dispatchSilent does the same for a built-in SDK target and then notifies the
 * DispatchListener. onActivityResult turns results for the Twitter, WhatsApp and email request
 * codes into a confirmation snackbar and a loyalty call, and needs updateContents to have been
 * called first.
 */
package com.zentetix.miacore.social;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.UXUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SharePanel {
    private FragmentActivity fragmentActivity;
    private ShareFragment shareFragment;
    /**
     * Share payload keyed by strings; dispatch passes it to the dispatcher and onActivityResult
     * reads its sectionId and contentId.
     */
    private HashMap<String, Object> contents;
    /**
     * Packages that count as email clients; dispatch uses them to choose the EMAIL intent type.
     */
    private ArrayList<ResolveInfo> emailResolveInfos;

    /**
     * Called after a silent dispatch, once the panel has been asked to close.
     */
    public interface DispatchListener {
        void onDispatchedSilently();
    }

    private DispatchListener dispatchListener;

    public SharePanel(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    public void updateContents(HashMap<String, Object> contents) {
        this.contents = contents;
    }

    public void open() {
        // The first open creates the fragment, links it back to this panel and adds it under its
        // simple class name, bringing the container to the front first so it draws above its
        // siblings; later opens reuse the same fragment.
        if (shareFragment == null) {
            fragmentActivity.findViewById(R.id.custom_share_panel_container).bringToFront();

            shareFragment = ShareFragment.newInstance();
            shareFragment.setSharePanel(this);

            fragmentActivity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.custom_share_panel_container, shareFragment, ShareFragment.class.getSimpleName())
                    .commit();

            shareFragment.open();
        } else {
            shareFragment.open();
        }
    }

    public void close() {
        if (shareFragment != null) {
            shareFragment.close();
        }
    }

    /**
     * Both isOpened and isClosed return false before the first open, since no fragment exists yet,
     * so one cannot be treated as the negation of the other.
     */
    public boolean isOpened() {
        return (shareFragment != null && shareFragment.isOpened()) ? true : false;
    }

    public boolean isClosed() {
        return (shareFragment != null && shareFragment.isClosed()) ? true : false;
    }

    public void setEmailResolveInfos(ArrayList<ResolveInfo> emailResolveInfos) {
        this.emailResolveInfos = emailResolveInfos;
    }

    /**
     * Matches on package name only, ignoring case, so any activity of a listed email package
     * counts; with no list set the answer is false.
     */
    public boolean isAnEmailResolveInfo(ResolveInfo searchResolveInfo) {
        if (emailResolveInfos != null) {
            for (ResolveInfo resolveInfo : emailResolveInfos) {
                if (searchResolveInfo.activityInfo.packageName.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void dispatchSilent(int builtinSdkIdentifier) {
        // Passing silent as true makes the post step notify the DispatchListener after closing.
        dispatch(PackageRetriever.createFromBuiltinSdk(builtinSdkIdentifier), true);
    }

    public void dispatch(final ResolveInfo resolveInfo, final boolean silent) {
        new TaskBuilder()
                .addPreOperation(new TaskBuilder.PreOperation() {
                    @Override
                    public void doWork() {
                        Logger.onChannel(Channel.DEBUG, "# PreOperation.doWork()");
                    }
                })
                .addWorkOperation(new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {
                        Logger.onChannel(Channel.DEBUG, "# WorkOperation.doWork()");

                        Logger.onChannel(Channel.DEBUG, "# resolveInfo.activityInfo.packageName : " + resolveInfo.activityInfo.packageName);
                        Logger.onChannel(Channel.DEBUG, "# resolveInfo.activityInfo.name : " + resolveInfo.activityInfo.name);

                        // GENERIC is kept when no rule below matches. Order matters: the email
                        // list is checked only after Facebook, Twitter and WhatsApp and before
                        // SMS/MMS, and Twitter needs the composer activity as well as the package,
                        // so another Twitter activity falls through to GENERIC unless Twitter is
                        // in the email list.
                        ShareIntentDispatcher.IntentType intentType = ShareIntentDispatcher.IntentType.GENERIC;

                        if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                            intentType = ShareIntentDispatcher.IntentType.FACEBOOK;
                        } else if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.twitter.android") && resolveInfo.activityInfo.name.equalsIgnoreCase("com.twitter.android.composer.ComposerShareActivity")) {
                            intentType = ShareIntentDispatcher.IntentType.TWITTER;
                        } else if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.whatsapp")) {
                            intentType = ShareIntentDispatcher.IntentType.WHATSAPP;
                        } else if (isAnEmailResolveInfo(resolveInfo)) {
                            intentType = ShareIntentDispatcher.IntentType.EMAIL;
                        } else if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.android.sms") || resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.android.mms")) {
                            intentType = ShareIntentDispatcher.IntentType.MESSAGE;
                        }

                        ShareIntentDispatcher.dispatchIntent(intentType, fragmentActivity, resolveInfo, contents);
                    }
                })
                .addPostOperation(new TaskBuilder.PostOperation() {
                    @Override
                    public void doWork() {
                        Logger.onChannel(Channel.DEBUG, "# PostOperation.doWork()");

                        // Closing happens after every dispatch, silent or not; close does nothing
                        // when no fragment has been created.
                        close();

                        if (silent && dispatchListener != null) {
                            dispatchListener.onDispatchedSilently();
                        }
                    }
                })
                .build()
                .run();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.onChannel(Channel.DEBUG, "# requestCode : " + requestCode);
        Logger.onChannel(Channel.DEBUG, "# resultCode : " + resultCode);
        Logger.onChannel(Channel.DEBUG, "# intent : " + data);

        // contents must be non-null here; a missing sectionId or contentId is sent as an empty
        // string.
        HashMap<String, String> loyaltyData = new HashMap<>();
        loyaltyData.put("userid", fragmentActivity.getResources().getString(R.string.user_id));
        loyaltyData.put("token", SessionProvider.getSessionToken(fragmentActivity));
        loyaltyData.put("content_type", (contents.get("sectionId")!=null)?contents.get("sectionId").toString():"");
        loyaltyData.put("content_id", (contents.get("contentId")!=null)?contents.get("contentId").toString():"");

        // Only the three request codes below show a snackbar and make a loyalty call; any other
        // code is just logged above.
        switch (requestCode) {
            case PackageRetriever.TWITTER_CODE:
                UXUtils.showSimpleSnackBar(fragmentActivity, fragmentActivity.getResources().getString(R.string.share_twitter_ok));
                LoyaltyManager.loyaltyCall(fragmentActivity, loyaltyData, LoyaltyManager.CallType.SHARE_TWITTER);
                break;

            case PackageRetriever.WHATSAPP_CODE:
                UXUtils.showSimpleSnackBar(fragmentActivity, fragmentActivity.getResources().getString(R.string.share_whatsapp_ok));
                LoyaltyManager.loyaltyCall(fragmentActivity, loyaltyData, LoyaltyManager.CallType.SHARE_WHATSAPP);
                break;

            case PackageRetriever.EMAIL_CODE:
                UXUtils.showSimpleSnackBar(fragmentActivity, fragmentActivity.getResources().getString(R.string.share_email_ok));
                LoyaltyManager.loyaltyCall(fragmentActivity, loyaltyData, LoyaltyManager.CallType.SHARE_EMAIL);
                break;

            default:
                break;
        }
    }

    public void setDispatchListener(DispatchListener dispatchListener) {
        this.dispatchListener = dispatchListener;
    }
}
