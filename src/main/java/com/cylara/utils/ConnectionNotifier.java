/*
 * Wraps an unbind notification as a Runnable: it captures the owner, component name and binder,
 * and when run passes the last two to the owner's onServiceUnbound.
 */
package com.cylara.utils;

import android.content.ComponentName;
import android.os.IInterface;

class ConnectionNotifier implements Runnable {

    final ServiceEx owner;
    final ComponentName componentName;
    final IInterface binder;

    ConnectionNotifier(ServiceEx owner, ComponentName componentName, IInterface binder) {
        this.owner = owner;
        this.componentName = componentName;
        this.binder = binder;
    }

    @Override
    public void run() {
        owner.onServiceUnbound(this.componentName, this.binder);
    }
}
