/*
 * Shows a string pool as scrolling danmaku. initDanmaku registers a callback and prepares the
 * view. When prepared() fires, it sets the ready flag, starts the view and launches a background
 * thread. That thread keeps picking a random pool entry and adding it as right-to-left text until
 * the flag is cleared. setContentList and addContent may fill the pool at any time, and onDestroy
 * stops the loop and releases the view.
 */
package com.sq.sdk.zennorio.ui;

import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

public class DamuUI {
    private static final String TAG = "DamuUI";
    /**
     * The list is synchronized because callers write to it while the generator thread reads its
     * size and entries.
     */
    private List<String> mListMsgBeans = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The parser returns an empty collection, so every danmaku shown is added live afterwards.
     */
    private BaseDanmakuParser parser = new BaseDanmakuParser() {

        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }

    };
    private DanmakuContext mDanmakuContext;
    private DanmakuView mDanmakuView;
    /**
     * The flag is volatile so the generator thread sees the reset made by onDestroy and leaves its
     * loop.
     */
    private volatile boolean mIsInitedDanmaku;

    public void setContentList(List<String> list) {
        mListMsgBeans.addAll(list);
    }

    public void addContent(String content) {
        mListMsgBeans.add(content);
    }


    public void initDanmaku(DanmakuView view) {
        mDanmakuView = view;
        mDanmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {

            }

            @Override
            public void drawingFinished() {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {
            }

            @Override
            public void prepared() {
                // The flag must be true before the loop starts, because the loop condition reads
                // it.
                mIsInitedDanmaku = true;
                mDanmakuView.start();
                generateDanmakus();
            }
        });
        mDanmakuContext = DanmakuContext.create();
        mDanmakuView.enableDanmakuDrawingCache(true);
        mDanmakuView.prepare(parser, mDanmakuContext);
        mDanmakuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    private void addDanmaku(String msg, boolean isLiving) {
        // Messages are dropped before prepare finishes and after destroy.
        if (!mIsInitedDanmaku) {
            return;
        }
        // A local copy is used because onDestroy may null the field between the check and its use.
        DanmakuView view = mDanmakuView;
        if (view == null) {
            return;
        }
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        danmaku.text = msg;
        danmaku.padding = 6;
        danmaku.textSize = 56f;
        danmaku.isLive = true;
        danmaku.textColor = Color.WHITE;
        // Using the view's current time makes the item appear immediately.
        danmaku.setTime(view.getCurrentTime());
        // The generator always passes false, so it never gets the blue border.
        if (isLiving) {
            danmaku.borderColor = Color.BLUE;
        }
        view.addDanmaku(danmaku);
    }

    private void generateDanmakus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsInitedDanmaku) {
                    int ranNum = 0;
                    // 没有内容时只等待，不发弹幕
                    if (!mListMsgBeans.isEmpty()) {
                        ranNum = new Random().nextInt(mListMsgBeans.size());
                        String msg = mListMsgBeans.get(ranNum);
                        addDanmaku(msg, false);
                    }
                    // The wait is 500 ms plus the chosen index, so index 3 waits 503 ms. An empty
                    // pool waits 500 ms.
                    int time = (500 + ranNum);
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    public void onPause() {
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }
    }

    public void onResume() {
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.resume();
        }
    }

    public void onDestroy() {
        // Clearing the flag ends the loop at its next check. A thread still sleeping may run one
        // more pass, but addDanmaku then returns early.
        mIsInitedDanmaku = false;
        if (mDanmakuView != null) {
            // dont forget release!
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }

    /**
     * Hiding changes only visibility, and the generator thread keeps adding items.
     */
    public void hide() {
        if(mDanmakuView != null) {
            mDanmakuView.setVisibility(View.GONE);
        }
    }


    public void show() {
        if(mDanmakuView != null) {
            mDanmakuView.setVisibility(View.VISIBLE);
        }
    }

}
