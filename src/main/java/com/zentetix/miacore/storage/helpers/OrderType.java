/*
 * Supplies a file comparator for each listing order.
 */
package com.zentetix.miacore.storage.helpers;

import java.io.File;
import java.util.Comparator;

/**
 * Orders for listing the files of a directory.
 */
public enum OrderType {
    NAME;

    public Comparator<File> getComparator() {
        return new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // String.compareTo is case-sensitive, so "B.txt" sorts before "a.txt".
                return lhs.getName().compareTo(rhs.getName());
            }
        };
    }
}
