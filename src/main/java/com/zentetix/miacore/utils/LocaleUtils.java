package com.zentetix.miacore.utils;

import android.content.Context;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Locale;

/**
 * Utility class responsible for work with locales: get list, set default etc.
 */
public class LocaleUtils {

    private static LocaleUtils instance = null;

    public static void setInstance(LocaleUtils instance) {
        LocaleUtils.instance = instance;
    }

    /**
     * Get singleton instance
     *
     * @return the shared instance
     */
    public static LocaleUtils getInstance(){
        // Created lazily on first use. setInstance replaces whatever getInstance returns from then
        // on.
        if(instance == null) setInstance(new LocaleUtils());
        return instance;
    }

    /**
     * Print all locales available to the application assets
     *
     * @param context
     * <p> Application context </p>
     */
    public void printAllLocales(Context context){

        String localesArray[] = context.getAssets().getLocales();

        for(int i=0;i<localesArray.length;i++){

            printLocale(createLocale(localesArray[i]));

        }

    }

    /**
     * Print a given locales in the log {LogCat} for debug purpose
     *
     * @param locale {Locale}
     */
    public void printLocale(Locale locale){

        if(locale==null){
            Logger.onChannel(Channel.DEBUG, "locale was null.");
        }else{
            StringBuilder sb = new StringBuilder();
            String NL = "\n";
            String TAB = "  ";

            sb.append("# Language         : "+locale.getLanguage()       +NL);
            sb.append(TAB+"Country          : "+locale.getCountry()          +NL);
            sb.append(TAB+"Variant          : "+locale.getVariant()        +NL);
            sb.append(TAB+"Display Name     : "+locale.getDisplayName()    +NL);
            sb.append(TAB+"Display Language : "+locale.getDisplayLanguage()+NL);
            sb.append(TAB+"Display Country  : "+locale.getDisplayCountry() +NL);
            sb.append(TAB+"Display Variant  : "+locale.getDisplayVariant() +NL);
            sb.append(TAB+"ISO3 Language    : "+locale.getISO3Language()   +NL);
            sb.append(TAB+"ISO3 Country     : "+locale.getISO3Country()    +NL);

            Logger.onChannel(Channel.DEBUG, sb.toString());
        }
    }


    /**
     * Set default locale for application
     *
     * @param locale {Locale}
     */
    public void setLocale(Locale locale){
        // This changes only the JVM default locale. The context Configuration read by getLocale is
        // left as it is.
        Locale.setDefault(locale);
        printLocale(Locale.getDefault());
    }

    /**
     * Get current default locale for a given context
     *
     * @param context {Context}
     * @return {Locale}
     */
    public Locale getLocale(Context context){
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Create locale for a given language
     *
     * @param language {String}
     * @return locale
     */
    public Locale createLocale(String language){
        // A null or empty language falls back to the current default locale instead of creating an
        // empty one.
        return (language != null && language.length() != 0) ? new Locale(language) : Locale.getDefault();
    }


}
