package com.zallevan.client.request;

import java.util.Comparator;

/**
 * Order of the values in an unkeyed (V2) request signature: natural string order.
 */
class ParamKeyComparator implements Comparator<String> {
    final IRequestV2 request;

    ParamKeyComparator(IRequestV2 request) {
        this.request = request;
    }

    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
