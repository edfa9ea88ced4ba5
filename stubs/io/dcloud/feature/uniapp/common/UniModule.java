/*
 * Stand-in for the uni-app host's module base class (io.dcloud.feature.uniapp.common.UniModule).
 * The host is not served by any registry; this holds only what the plug-in uses.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/** A JS module; the host sets its page instance and hands it the page activity's events. */
public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public boolean onActivityBack() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
