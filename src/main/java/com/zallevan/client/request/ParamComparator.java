package com.zallevan.client.request;

import java.util.Comparator;

/**
 * Order of the values in a request signature: natural string order.
 */
class ParamComparator implements Comparator<String> {

    ParamComparator(IRequest request) {
    }

    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
