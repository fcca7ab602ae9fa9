package com.zallevan.client.request;

/**
 * Order of the values in an unkeyed (V2) request signature: natural string order.
 */
class ParamKeyComparator extends ParamComparator {

    ParamKeyComparator(IRequestV2 request) {
        super(request);
    }
}
