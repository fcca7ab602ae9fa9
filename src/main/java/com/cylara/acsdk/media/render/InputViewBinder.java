package com.cylara.acsdk.media.render;

import android.view.View;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "bindVideoView": the view whose input is forwarded; null unbinds.
 */
class InputViewBinder implements ParamHandler {
    final ViewInput owner;

    InputViewBinder(ViewInput input) {
        owner = input;
    }

    @Override
    public void onParam(Object object) {
        owner.bindView((View) object);
    }
}
