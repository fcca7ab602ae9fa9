package com.zallevan.client.request;

/**
 * Requests of the default (ACS) player: the base API paths.
 */
class AcsPlayerRequest extends IRequestV2 {

    @Override
    public void recycle() {
    }
}
