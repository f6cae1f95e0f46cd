/*
 * Resolves dot-separated expressions that start with "$mia" into strings. get handles the res,
 * app_settings, location and loyalty kinds, reading from Android string resources, the session,
 * configuration constants, the ObjectStore and the location provider. The getContext overloads
 * handle the context kind, using key/value maps built from intent extras and a container's context
 * manager. A malformed or unresolvable expression is logged and usually returned unchanged, so
 * callers detect failure by comparing the result with the input. isSquid and getKey give a quick
 * prefix check and the final segment.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.exceptions.MIASquidException;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.LocationProvider;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class MIASquid {
    /**
     * For example, "$mia.res.string.app_name" splits into $mia, res, string and app_name and
     * returns that string resource, while "$mia.loyalty.points" reads "loyalty.points" from the
     * ObjectStore. An unknown kind leaves ret as exp.
     */
    public static String get(Context context, String exp) {
        String ret = exp;

        String[] parse_exp = parse_exp(exp);

        // Text without a dot splits into one part and lands in the invalid-exp branch.
        if (parse_exp != null && parse_exp.length >= 2) {
            if (parse_exp[0].compareToIgnoreCase("$mia") != 0) {
                try {
                    throw new MIASquidException(exp, "invalid first param exp");
                } catch (MIASquidException e) {
                    e.printStackTrace();
                }
            } else {
                if (parse_exp[1].compareToIgnoreCase("res") == 0) {
                    // A two-part "$mia.res" expression has no type part and is returned as is.
                    if (parse_exp.length > 2 && parse_exp[2].compareToIgnoreCase("string") == 0) {
                        if (parse_exp.length < 4) {
                            try {
                                throw new MIASquidException(exp, "invalid res string");
                            } catch (MIASquidException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String value = parse_exp[3];
                            int identifier = 0;
                            try {
                                // getIdentifier gives 0 for an unknown name, and getString(0)
                                // throws NotFoundException, which is caught, so exp is returned.
                                if (value != null && value.length() > 0) {
                                    identifier = context.getResources().getIdentifier(value, "string", context.getPackageName());
                                }
                                ret = context.getResources().getString(identifier);
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (parse_exp[1].compareToIgnoreCase("app_settings") == 0) {
                    if (parse_exp.length < 3) {
                        try {
                            throw new MIASquidException(exp, "invalid setting");
                        } catch (MIASquidException e) {
                            e.printStackTrace();
                        }
                        // With fewer than three parts there is no key, and the expression is
                        // returned as is. The same applies to the location and loyalty branches.
                        return ret;
                    }
                    // "token" is read from the session, not from the constants. Other keys try
                    // IPConstants first and fall back to the ObjectStore only when that yields
                    // null or an empty string.
                    if (parse_exp[2].compareToIgnoreCase("token") == 0) {
                        Logger.onChannel(Channel.DEBUG, "# SQUID IS TRYING TO GET SESSION TOKEN");
                        ret = SessionProvider.sessionManager(context).get(UserData.KEY_TOKEN);
                    } else {
                        String config_val = IPConstants.getKeySafely(parse_exp[2]);
                        if (config_val != null && config_val.length() > 0) {
                            ret = config_val;
                        } else {
                            ObjectStore store = new ObjectStore(context);
                            String store_val = store.get(parse_exp[2], String.class);
                            if (store_val != null && store_val.length() > 0) {
                                ret = store_val;
                            }
                        }
                    }
                } else if (parse_exp[1].compareToIgnoreCase("location") == 0) {
                    if (parse_exp.length < 3) {
                        try {
                            throw new MIASquidException(exp, "invalid setting");
                        } catch (MIASquidException e) {
                            e.printStackTrace();
                        }
                        return ret;
                    }
                    LocationProvider locationProvider = new LocationProvider(context);
                    // Any third part other than "lat", such as "lng" or a misspelling, returns the
                    // longitude.
                    if (parse_exp[2].compareToIgnoreCase("lat") == 0) {
                        ret = String.valueOf(locationProvider.getPosition().getLat());
                    } else {
                        ret = String.valueOf(locationProvider.getPosition().getLng());
                    }
                } else if (parse_exp[1].compareToIgnoreCase("loyalty") == 0) {
                    if (parse_exp.length < 3) {
                        try {
                            throw new MIASquidException(exp, "invalid setting");
                        } catch (MIASquidException e) {
                            e.printStackTrace();
                        }
                        return ret;
                    }
                    ObjectStore store = new ObjectStore(context);
                    // Loyalty keys are stored with a "loyalty." prefix; an absent key leaves exp.
                    if (store.contains("loyalty." + parse_exp[2])) {
                        ret = store.get("loyalty." + parse_exp[2], String.class);
                    }
                }
            }
        } else {
            try {
                throw new MIASquidException(exp, "invalid exp");
            } catch (MIASquidException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Looks only at the activity's intent extras.
     */
    public static String getContext(Activity activity, String exp) {
        return getContext(Utils.getBundleValues(activity), exp);
    }

    /**
     * Tries the merged map of intent extras and context-manager values first, then the key with
     * "_<instance_id>" added, then the activity extras alone in the same two forms. An unchanged
     * exp or "null" (a missing key) counts as unresolved.
     */
    public static String getContext(MIABaseComponentContainer miaBaseComponentContainer, String exp) {
        String ret = null;
        Activity activity = miaBaseComponentContainer.getActivity();
        String instance_id = miaBaseComponentContainer.getInstance_id();
        // With no instance id or no activity, nothing is tried and null is returned. Context
        // manager values are added after the extras, so they win when both have the same key.
        if (instance_id != null && activity != null) {
            HashMap<String, Object> intentValues = Utils.getBundleValues(activity);
            JSONObject mapJSON = miaBaseComponentContainer.getContextManager().get();
            intentValues.putAll(JSONUtils.JSONObjectToHashMap(mapJSON));
            ret = getContext(intentValues, exp);
            if (ret == null || ret.equalsIgnoreCase(exp) || ret.equalsIgnoreCase("null")) {
                ret = getContext(intentValues, exp + "_" + instance_id);
            }
            if (ret == null || ret.equalsIgnoreCase(exp) || ret.equalsIgnoreCase("null")) {
                ret = getContext(activity, exp);
            }
            if (ret == null || ret.equalsIgnoreCase(exp) || ret.equalsIgnoreCase("null")) {
                ret = getContext(activity, exp + "_" + instance_id);
            }
        }

        return ret;
    }

    /**
     * Only the context kind is resolved here; other kinds come back unchanged. For example,
     * "$mia.context.user_id" returns String.valueOf of the map's "user_id" entry, so a number 42
     * becomes "42".
     */
    public static String getContext(HashMap<String, Object> context, String exp) {
        String ret = exp;

        String[] parse_exp = parse_exp(exp);

        if (parse_exp != null && parse_exp.length >= 2) {
            if (parse_exp[0].compareToIgnoreCase("$mia") != 0) {
                try {
                    throw new MIASquidException(exp, "invalid first param exp");
                } catch (MIASquidException e) {
                    e.printStackTrace();
                }
            } else {
                if (parse_exp[1].compareToIgnoreCase("context") == 0) {
                    // With only two parts there is no key, so the whole expression is looked up as
                    // the key.
                    if (parse_exp.length < 3) {
                        try {
                            throw new MIASquidException(exp, "invalid setting");
                        } catch (MIASquidException e) {
                            e.printStackTrace();
                        }
                    }
                    // If the key is missing, String.valueOf(null) yields "null", which callers
                    // take as unresolved and fall back from.
                    Object object = context.get(parse_exp.length < 3 ? exp : parse_exp[2]);
                    String val = String.valueOf(object);
                    ret = val;
                }
            }
        } else {
            try {
                throw new MIASquidException(exp, "invalid exp");
            } catch (MIASquidException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Any string starting with "$" counts, not only "$mia".
     */
    public static boolean isSquid(String config_key) {
        return config_key.startsWith("$");
    }

    /**
     * Returns the last dot segment, e.g. "user_id" for "$mia.context.user_id", or null when the
     * value does not start with "$".
     */
    public static String getKey(String value) {
        String ret = null;
        if (isSquid(value)) {
            String[] split = parse_exp(value);
            ret = split[split.length - 1];
        }

        return ret;
    }

    /**
     * Splits on literal dots, so a key that contains a dot is split too; String.split drops empty
     * trailing segments.
     */
    private static String[] parse_exp(String text) {
        return text.split("\\.");
    }
}
