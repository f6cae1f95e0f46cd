package com.zentetix.miacore.provider;

import java.util.Comparator;

/**
 * Only equality matters: 0 means equal ignoring case, 1 otherwise, so this cannot order a sort.
 */
public class EntryComparator
        implements Comparator<String>
{
    @Override
    public int compare(String first_entry, String second_entry)
    {
        // Return 0 if they're equal.
        if (first_entry != null && second_entry != null)
            return first_entry.equalsIgnoreCase(second_entry) ? 0 : 1;

        // Otherwise, a null entry is treated as equal.
        return 0;
    }
}
