/*
 * Looks up a value by key in a map, checking every entry with EntryComparator so the match ignores
 * case. The first matching entry in the map's iteration order wins, and a null key or an empty map
 * gives null.
 */
package com.zentetix.miacore.provider;

import java.util.HashMap;
import java.util.Map;

public class Provider {
    private HashMap<String, ?> values;
    private EntryComparator component = null;

    public Provider(HashMap<String, ?> values)
    {
        this.values = values;
        this.component = new EntryComparator();
    }

    public Object provide(String key)
    {
        if(key==null)
            return null;

        if(this.values == null || this.values.size()==0)
            return null;

        for(Map.Entry<String,?> o : this.values.entrySet())
        {
            if(component.compare(key, o.getKey())==0)
                return o.getValue();
        }

        return null;
    }
}
