/*
 * Base Service that does its work on a HandlerThread. onCreate starts a ServiceThread and a
 * Handler whose callback is this object, so messages reach the subclass's handleMessage on that
 * thread. The binder is made lazily on first bind. Remote connections are kept by component short
 * name, and connect and disconnect events are posted to the worker as message callbacks. onDestroy
 * quits the thread, waits for it and clears all shared state.
 */
package com.cylara.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceEx extends Service implements ServiceConnection, Handler.Callback {
    private HandlerThread handlerThread = null;
    protected String tag = "ServiceEx";
    protected Handler handler = null;
    /**
     * Built on the first onBind and returned to every later bind until onDestroy sets it back to
     * null.
     */
    protected IBinder binder = null;
    /**
     * Keyed by ComponentName.toShortString(); filled and emptied by the connection callbacks.
     */
    protected final Map<String, IInterface> connections = new ConcurrentHashMap<>();

    // 必须重写, 用于绑定连接者
    protected abstract IBinder createBinder();

    // 必须重写, 用于实例化内部保持的远程连接
    protected abstract IInterface createInterface(ComponentName name, IBinder service);

    // 可重写
    protected void onServiceUnbound(ComponentName name, IInterface iface) {
    }

    // 可重写
    protected void onServiceBound(ComponentName name, IInterface iface) {
    }

    // 可重写, 工作线程启动时调用
    protected void handleSetupService() {
        Logger.info(tag, "--> handleSetupService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            synchronized (this) {
                if (binder == null) {
                    binder = createBinder();
                }
            }
        }
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.info("ServiceEx", tag + " enter.");
        super.onCreate();
        // The guard stops a repeated onCreate from starting a second worker thread.
        if (handlerThread == null) {
            handlerThread = new ServiceThread(this, tag);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        }
        Logger.info("ServiceEx", tag + " leave.");
    }

    @Override
    public void onDestroy() {
        Logger.info("ServiceEx", tag + " enter.");
        if (handlerThread != null) {
            try {
                // quit ends the loop. ServiceThread.run then calls handleReleaseService on the
                // worker, and join waits up to 6000 ms for that before moving on.
                handlerThread.quit();
                handlerThread.join(6000);
            }
            catch (Exception e) {
                e.printStackTrace();
                Logger.error(tag, e.toString());
            }
            finally {
                // Runs even if join fails: pending messages are dropped and the state is reset, so
                // a new onCreate can rebuild it.
                handler.removeCallbacksAndMessages(null);
                connections.clear();
                binder = null;
                handlerThread = null;
                handler = null;
            }
        }

        super.onDestroy();
        Logger.info("ServiceEx", tag + " leave.");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        String key = name.toShortString();
        Logger.info(tag, "onServiceConnected" + key);
        IInterface iface = createInterface(name, service);
        // Nothing is stored or posted when createInterface returns null or the service is already
        // destroyed (handler is null).
        if (iface != null && handler != null) {
            connections.put(key, iface);
            // The task becomes the message's callback and runs on the worker thread without
            // passing through handleMessage.
            handler.sendMessage(Message.obtain(null, new ServiceConnectedTask(this, name, iface)));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        String key = name.toShortString();
        Logger.info(tag, "onServiceDisconnected" + key);
        // Only a component that was stored on connect gets a disconnect notification.
        IInterface iface = connections.remove(key);
        if (iface != null && handler != null) {
            handler.sendMessage(Message.obtain(null, new ConnectionNotifier(this, name, iface)));
        }
    }

    // 可重写, 工作线程退出时调用
    protected void handleReleaseService() {
        Logger.info(tag, "--> handleReleaseService");
    }


}
