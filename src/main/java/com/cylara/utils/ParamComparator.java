package com.cylara.utils;

import java.util.Comparator;

/**
 * The order of the values in a signed query: natural string order.
 */
class ParamComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
