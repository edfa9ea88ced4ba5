/*
 * Stand-in for the uni-app host's page instance (io.dcloud.feature.uniapp.AbsSDKInstance).
 * The host is not served by any registry; this holds only what the plug-in uses.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/** One uni-app page: its Android context, and the channel for global events to its JS. */
public abstract class AbsSDKInstance {
    private final Context context;

    protected AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Sends a global event to the page's JS, which listens for it by name. */
    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
