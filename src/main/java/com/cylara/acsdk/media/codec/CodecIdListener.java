package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.MediaFilter;
import com.cylara.acsdk.media.ParamHandler;
import com.cylara.utils.Logger;

/**
 * "changeCodecId": the stream switched codec (31 AVC, 32 HEVC), so the decoder is re-created for
 * the new mime.
 */
class CodecIdListener implements ParamHandler {
    final CodecPlayer owner;

    CodecIdListener(CodecPlayer player) {
        owner = player;
    }

    @Override
    public void onParam(Object object) {
        int codecId = (Integer) object;
        Logger.info(owner.tag, "changeCodecId = " + codecId);
        owner.savedState.putInt("codec", codecId);
        owner.savedState.putString("mime", MediaFilter.mimeFromType(codecId));
        owner.requestReset();
    }
}
