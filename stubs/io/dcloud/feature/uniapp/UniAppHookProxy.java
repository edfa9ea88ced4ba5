/*
 * Stand-in for the uni-app host's start hook type (io.dcloud.feature.uniapp.UniAppHookProxy).
 * The host is not served by any registry; this holds only what the plug-in uses.
 */
package io.dcloud.feature.uniapp;

import android.app.Application;

/** The host calls these once a process of the app has started. */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
