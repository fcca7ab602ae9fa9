/*
 * Runnable that, when run, passes a bound component's name and interface to
 * ServiceEx.onServiceBound on whichever thread runs it.
 */
package com.cylara.utils;

import android.content.ComponentName;
import android.os.IInterface;

class ServiceConnectedTask implements Runnable
{
    final ServiceEx service;
    final ComponentName name;
    final IInterface binder;
    
    ServiceConnectedTask(ServiceEx service, ComponentName name, IInterface binder)
    {
        this.service = service;
        this.name = name;
        this.binder = binder;
    }
    
    @Override
    public void run()
    {
        this.service.onServiceBound(name, binder);
    }
}
