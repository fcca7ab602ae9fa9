/*
 * Base for media pipeline components. It fixes the tag, kind and next listener at construction and
 * tracks paused and stopped flags that open resets. setParam calls are routed by name to handlers
 * that subclasses put into listeners.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

import com.cylara.utils.Log2;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for filter.
 */
public abstract class BaseMediaComponent implements FilterListener
{
    public final String tag;
    public final int type;
    public final FilterListener next;
    public final String logPrefix;
    protected final Map<String, ParamHandler> listeners =
            new HashMap<>();

    protected boolean paused = false;
    public boolean stopped = false;
    public Bundle savedState = null;

    public BaseMediaComponent(String tag, int type, FilterListener next)
    {
        this.tag = tag;
        this.type = type;
        this.next = next;
        // Type 1 logs as "[a]", type 2 as "[v]", and any other value as "[m]".
        this.logPrefix = type == 1 ? "[a]" :
                type == 2 ? "[v]" : "[m]";

    }

    @Override
    public void open(Bundle bundle)
    {
        paused = false;
        stopped = false;
        // Keeps a copy of the bundle's mappings, so keys the caller adds or removes later do not
        // reach savedState.
        savedState = new Bundle(bundle);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        paused = enabled;
    }

    @Override
    public void interrupt()
    {
        stopped = true;
    }

    @Override
    public void quit()
    {
    }

    @Override
    public void start()
    {
    }

    @Override
    public final void setParam(String param, Object value)
    {
        // An unregistered name is ignored, and any Exception a handler throws is logged and
        // swallowed, so it never reaches the caller.
        try {
            final ParamHandler f = listeners.get(param);
            if (f != null) {
                f.onParam(value);
            }
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }
}
