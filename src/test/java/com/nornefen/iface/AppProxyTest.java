package com.nornefen.iface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.nornefen.iface.example.UniHost;
import com.telvozo.cloud.intercom.manager.IntercomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppProxyTest {
    @Test
    public void startHookKeepsTheAppAndRelaysSdkEventsToJs() throws Exception {
        UniHost host = new UniHost(false);
        assertSame(host.app, AppProxy.getApp());

        host.call("startCall", null);
        IntercomManager.reconnectIntercom();
        host.runLooper();
        assertEquals(1, host.answers.size());
    }
}
