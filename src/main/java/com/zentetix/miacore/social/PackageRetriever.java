package com.zentetix.miacore.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the ordered list of share targets for the share panel. Entries are matched by package
 * name ignoring case, except Twitter, which is matched by activity name.
 */
public class PackageRetriever
{
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public static final String WHATSAPP_PACKAGE = "com.whatsapp";

    public static final String SMS_PACKAGE = "com.android.sms";

    public static final String MMS_PACKAGE = "com.android.mms";

    public static final String TWITTER_PACKAGE = "com.twitter.android";

    public static final String TWITTER_SPECIFIC_ACTIVITY = "com.twitter.android.composer.ComposerShareActivity";

    public static final int TWITTER_CODE = 373;
    public static final int WHATSAPP_CODE = 377;
    public static final int SDK_BUILTIN_FACEBOOK_CODE = 1;
    public static final int EMAIL_CODE = 379;

    /**
     * Get the packages able to share plain text, with email apps, WhatsApp, Twitter and Facebook first.
     *
     */
    public static ArrayList<ResolveInfo> getShareablePackages(Activity activity, SharePanel sharePanel)
    {
        // Get all packages that handle plain text sharing
        ArrayList<ResolveInfo> packages = new ArrayList<ResolveInfo>();

        PackageManager manager = activity.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        final List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        for(ResolveInfo info : list)
        {
            packages.add(info);
        }

        // Facebook is always offered. The builtin entry is added only when no resolved app has the
        // same package name, so the list never holds both.
        ArrayList<ResolveInfo> builtinSdkList = collectBuiltinSdkList();
        ArrayList<ResolveInfo> builtinToAdd = new ArrayList<ResolveInfo>();
        for (int y = 0; y < builtinSdkList.size(); y++)
        {
            boolean avoid = false;

            for (int j = 0; j < packages.size(); j++)
            {
                if(builtinSdkList.get(y).activityInfo.packageName.equalsIgnoreCase(packages.get(j).activityInfo.packageName))
                {
                    avoid = true;
                }
            }
            if(!avoid)
            {
                builtinToAdd.add(builtinSdkList.get(y));
            }
        }
        packages.addAll(builtinToAdd);

        // Sorting happens before the moves to the front, so every entry that is not moved stays in
        // label order.
        orderAlphabetically(manager, packages);

        // Get email list and place it in sharePanel
        ArrayList<ResolveInfo> emailPackages = getShareableEmailPackages(activity);
        orderAlphabetically(manager, emailPackages);
        sharePanel.setEmailResolveInfos(emailPackages);
        Collections.reverse(emailPackages);

        // First icons are the emails
        for (int i = 0; i < packages.size(); i++)
        {
            // Check if package is an email package
            for (int j = 0; j < emailPackages.size(); j++)
            {
                // Replaces the ACTION_SEND entry with the mailto entry of the same app, so the
                // tile opens that app's email activity. Each match goes to index 0, ahead of all
                // other apps.
                if (packages.get(i).activityInfo.packageName.equalsIgnoreCase(emailPackages.get(j).activityInfo.packageName))
                {
                    packages.remove(i);
                    packages.add(0,emailPackages.get(j)); // Add on first place
                }
            }
        }

        // Each call puts its match at index 0, so the last call ends up first: Facebook, Twitter,
        // WhatsApp, then the email apps. Reordering these calls changes that order.
        moveAppToTop(packages, WHATSAPP_PACKAGE, null);
        moveAppToTop(packages, TWITTER_PACKAGE, TWITTER_SPECIFIC_ACTIVITY);
        moveAppToTop(packages, FACEBOOK_PACKAGE, null);

        return packages;
    }

    /**
     * Get the packages able to send an email.
     */
    public static ArrayList<ResolveInfo> getShareableEmailPackages(Activity activity)
    {
        // Get all email packages
        ArrayList<ResolveInfo> packages = new ArrayList<>();

        PackageManager manager = activity.getPackageManager();
        // ACTION_SENDTO with a mailto URI resolves only apps that handle mailto. The address is
        // there only for the match, and extras play no part in resolution.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","test@mail.example", null));
        // Use mailto to resolve to e-mail apps.
        intent.putExtra(Intent.EXTRA_SUBJECT, "subject");

        final List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        for(ResolveInfo info : list)
        {
            packages.add(info);
        }

        orderAlphabetically(manager, packages);

        return packages;
    }

    private static void orderAlphabetically(final PackageManager packageManager, ArrayList<ResolveInfo> packages)
    {
        Collections.sort(packages, new Comparator<ResolveInfo>()
        {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs)
            {
                // String.compareTo is case-sensitive, so "Zoom" sorts before "gmail". loadLabel
                // runs twice per comparison, each time through the PackageManager.
                return lhs.loadLabel(packageManager).toString().compareTo(rhs.loadLabel(packageManager).toString());
            }
        });
    }

    /**
     * Move application to top if it exists in packages list.
     * @param packages Application list.
     * @param specificPackage Application to look for.
     * @param specificActivity Specific activity to filter.
     */
    private static void moveAppToTop(ArrayList<ResolveInfo> packages, String specificPackage, String specificActivity)
    {
        if(packages != null)
        {
            for (int i = 0; i < packages.size(); i++)
            {
                if ((specificActivity != null && packages.get(i).activityInfo.name.equalsIgnoreCase(specificActivity))  // Use specificActivity
                        || (specificActivity == null && packages.get(i).activityInfo.packageName.equalsIgnoreCase(specificPackage)))
                {
                    ResolveInfo info = packages.remove(i);
                    packages.add(0, info); // Add on first place
                    break;
                }
            }
        }
    }

    /**
     * Create the list of build in sdk for application.
     * @return The list of build in sdk for application.
     */
    private static ArrayList<ResolveInfo> collectBuiltinSdkList()
    {
        ArrayList<ResolveInfo> builtinSdkList = new ArrayList<>();
        builtinSdkList.add(createFromBuiltinSdk(SDK_BUILTIN_FACEBOOK_CODE));

        return builtinSdkList;
    }

    /**
     * Create a ResolveInfo base on builtin sdk.
     * @param builtinSdkCode Builtin sdk code.
     * @return ResolveInfo builded from sdk code.
     */
    public static ResolveInfo createFromBuiltinSdk(int builtinSdkCode)
    {
        ResolveInfo info;
        info = new ResolveInfo();

        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        // Empty rather than null, because moveAppToTop calls equalsIgnoreCase on the name and
        // packageName of every entry, including this one. An unknown code returns the entry with
        // both still empty.
        info.activityInfo.packageName = "";
        info.activityInfo.name = "";

        switch (builtinSdkCode)
        {
            case SDK_BUILTIN_FACEBOOK_CODE:
                info.activityInfo.applicationInfo.packageName = FACEBOOK_PACKAGE;
                info.activityInfo.packageName = FACEBOOK_PACKAGE;
                info.resolvePackageName = FACEBOOK_PACKAGE;
                // uid carries the builtin code, which is 1 for Facebook.
                info.activityInfo.applicationInfo.uid = SDK_BUILTIN_FACEBOOK_CODE;
                break;
        }

        return info;
    }
}
