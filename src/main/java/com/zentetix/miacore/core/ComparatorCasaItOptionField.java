/*
 * Orders option maps numerically by their "value" entry, so "9" sorts before "10".
 */
package com.zentetix.miacore.core;

import java.util.Comparator;
import java.util.HashMap;

public class ComparatorCasaItOptionField implements Comparator<HashMap<String,String>> {
    @Override
    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
        int ret = 0;
        String l_val = lhs.get("value");
        String r_val = rhs.get("value");

        try {

            // Integer.parseInt throws on null or non-numeric text, which leaves ret at 0, so such
            // pairs count as equal; for example, "10" against "9" gives 1.
            int l_val_i = Integer.parseInt(l_val);
            int r_val_i = Integer.parseInt(r_val);

            if (l_val_i > r_val_i) {
                ret = 1;
            } else if(l_val_i < r_val_i) {
                ret = -1;
            }
        } catch (Exception e) {
        }

        return ret;

    }
}
