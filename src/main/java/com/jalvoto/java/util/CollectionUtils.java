/*
 * Static helpers for collections: an emptiness test that accepts null, and copying an array into a
 * naturally ordered set.
 */
package com.jalvoto.java.util;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public final class CollectionUtils {

    private CollectionUtils() {
        // prevents instantiation
    }

    public static boolean isEmpty(Collection<?> set) {
        // null counts as empty.
        return (set == null ? true : set.isEmpty());
    }

    public static <T> SortedSet<T> listToSortedSet(T[] list) {
        // Natural ordering, so duplicates collapse and the elements must be mutually comparable.
        SortedSet<T> toReturn = new TreeSet<T>();
        for (T t : list) {
            toReturn.add(t);
        }
        return toReturn;
    }
}
