/*
 * Writes each binary frame to the device's screenshotPath, replacing the previous file, then posts
 * 30012 with "userPhoneId,path". A failed write posts 30013 with the id alone. On disconnect the
 * channel drops itself from the hub's map.
 */
package com.zallevan.client.player;

import app.player.control.websocket.WsClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * One device's screenshot socket: saves each PNG frame and reports it.

 */
class ScreenshotChannel extends WsClient {
    final ScreenshotHub hub;
    final String userPhoneId;
    final String screenshotPath;

    ScreenshotChannel(ScreenshotHub hub, String userPhoneId, String screenshotPath) {
        super("ScreenshotHub");
        this.hub = hub;
        this.userPhoneId = userPhoneId;
        this.screenshotPath = screenshotPath;
    }

    @Override
    protected void onBinaryMessage(ByteBuffer blob) {
        File file = new File(screenshotPath);
        // Parent folders are created before the file is opened. If creating them fails, the open
        // throws and 30013 is posted.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.getChannel().write(blob);
            PlayerEventHub.postMessage30012(userPhoneId + "," + screenshotPath);
        } catch (Exception e) {
            e.printStackTrace();
            PlayerEventHub.postMessage30013(userPhoneId);
        }
    }

    @Override
    protected void onDisconnected(int code, String reason) {
        // The two-argument remove drops the entry only while it still maps to this channel, so a
        // newer channel that ScreenshotHub.open made for the same id stays in the map.
        hub.channels.remove(userPhoneId, this);
    }
}
