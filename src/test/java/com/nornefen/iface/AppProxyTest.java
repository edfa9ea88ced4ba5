/*
 * Checks that starting the host leaves AppProxy holding the application together with a listener
 * that opens IntercomCallActivity from an incoming call. It also checks that a sub-process start
 * replaces the held application.
 */
package com.nornefen.iface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nornefen.iface.activity.IntercomCallActivity;
import com.nornefen.iface.example.UniHost;
import com.telvozo.cloud.intercom.manager.IntercomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppProxyTest {
    @Test
    public void startHookRegistersTheSdkListenerAndKeepsTheApp() {
        // UniHost's constructor runs AppProxy.onCreate on the Robolectric application, so no
        // separate start is needed here.
        Application app = new UniHost(false).app;
        assertSame(app, AppProxy.getApp());

        // A door unit calls in: the registered listener opens the call screen from the app.
        IntercomManager.startCall("1-2-301", "13800000000");
        // Runs the main-looper tasks before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent callScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(IntercomCallActivity.class.getName(), callScreen.getComponent().getClassName());

        // This new Application is used only to compare identity.
        Application subProcessApp = new Application();
        new AppProxy().onSubProcessCreate(subProcessApp);
        assertSame(subProcessApp, AppProxy.getApp());
    }
}
