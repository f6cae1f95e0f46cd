/*
 * Checks one string against a map from rule to argument. getInstance pairs the content with the
 * map, and isValid runs every entry. The result is true only if all entries pass, because each
 * case combines its own check with the running result, so one failure stays false.
 */
package com.zentetix.miacore.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StringValidator {
    /**
     * STRING_FORMAT has no case in the switch, so an entry with it leaves the result unchanged.
     */
    public enum Validations {
        NOT_EMPTY,
        STRING_FORMAT,
        CONTENT_TYPE_ALPHANUMERIC,
        CONTENT_TYPE_NUMERIC,
        MAX_LENGTH,
        FIX_LENGTH,
        REGEX
    }

    private HashMap<Validations, Object> validations = new HashMap<>();

    private String content;

    /**
     * Private, so instances come only from getInstance; the caller's map is kept as the same
     * object, not copied.
     */
    private StringValidator(String content, HashMap<Validations, Object> validations) {
        this.content = content;
        this.validations = validations;
    }

    public boolean isValid() {
        return isContentValid(content, validations);
    }

    /**
     * HashMap iteration order is unspecified, but the order does not change the result, since
     * every check is combined by AND.
     */
    private boolean isContentValid(String content, HashMap<Validations, Object> validations) {
        boolean ret = true;

        Iterator it = validations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Validations validation = (Validations) pair.getKey();
            Object validation_val = pair.getValue();

            switch (validation) {
                case NOT_EMPTY:
                    if (ret && content != null && content.length() > 0)
                        ret = true;
                    else ret = false;
                    break;

                case CONTENT_TYPE_ALPHANUMERIC:
                    if (ret && StringUtils.isAlphanumeric(content))
                        ret = true;
                    else ret = false;
                    break;

                case CONTENT_TYPE_NUMERIC:
                    if (ret && StringUtils.isNumeric(content))
                        ret = true;
                    else ret = false;
                    break;

                case MAX_LENGTH:
                    // The argument must be an Integer for the cast; for example, MAX_LENGTH 5
                    // passes "abcde" and fails "abcdef".
                    if (ret && content != null && content.length() <= (int) validation_val)
                        ret = true;
                    else ret = false;
                    break;

                case FIX_LENGTH:
                    if (ret && content != null && content.length() == (int) validation_val)
                        ret = true;
                    else ret = false;
                    break;

                case REGEX:
                    // The pattern may be given as an Integer or as a String
                    if (validation_val instanceof Integer) {
                        // An Integer pattern becomes its decimal digits, so 42 matches only "42",
                        // because matches() tests the whole string.
                        int val_i = (int) validation_val;
                        ret = ret && content.matches(String.valueOf(val_i));
                    }

                    if (validation_val instanceof String) {
                        ret = ret && content.matches((String) validation_val);
                    }
                    break;
            }
        }

        return ret;
    }

    public static StringValidator getInstance(String content, HashMap<Validations, Object> validations){
      return new StringValidator(content, validations);
    }
}
