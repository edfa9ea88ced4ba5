/*
 * Hooks process creation in the host app, for the main process and for each sub-process alike, to
 * initialize the intercom manager with the Application and register a listener. The Application is
 * kept in a static field that getApp() returns; it is null until onCreate or onSubProcessCreate
 * has run.
 */
package com.nornefen.iface;

import android.app.Application;

import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.nornefen.iface.impl.IntercomListenerImpl;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class AppProxy implements UniAppHookProxy {
    private IntercomListenerImpl listener;
    private static Application mApp;

    @Override
    public void onCreate(Application application) {
        initApp(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        initApp(application);
    }

    private void initApp(Application application)  {
        mApp = application;
        IntercomManager.initIntercom(application);
        // 注册监听
        listener = new IntercomListenerImpl();
        IntercomManager.addListener(listener);
    }

    public static Application getApp(){
        return mApp;
    }
}
