/*
 * Reports each finished download to the caller as code 25, with the path and any non-empty extra
 * joined by a semicolon, e.g. "/x/a.bin;m".
 */
package acs.client.sdk.rtsa;

import android.text.TextUtils;

/**
 * Reports finished downloads to the consumer session.
 */
class DownloadNotifier extends FileDownloadManager {
    final StreamConsumer consumer;

    DownloadNotifier(StreamConsumer consumer) {
        super();
        this.consumer = consumer;
    }

    @Override
    void sendDownloadInfo(String path, String extra) {
        if (!TextUtils.isEmpty(extra)) {
            path = path + ";" + extra;
        }
        consumer.sendCode(25, path);
    }
}
