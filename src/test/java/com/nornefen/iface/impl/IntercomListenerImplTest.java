/*
 * Checks that IntercomListenerImpl turns each SDK event it receives into an answer to the JS side,
 * with the event's own code or message, once a host call has been made.
 */
package com.nornefen.iface.impl;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.nornefen.iface.example.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntercomListenerImplTest {
    @Test
    public void sdkEventsReachJsWithTheirCodes() throws Exception {
        UniHost host = new UniHost(false);
        host.call("getThirdQRUTF8Code", new JSONObject());
        IntercomListenerImpl listener = new IntercomListenerImpl();

        listener.networkErr(2);
        assertEquals(6, host.lastAnswer().code());
        listener.networkBadAck();
        assertEquals("当前网络不好", host.lastAnswer().data.getString("msg"));
        listener.rcvHangUp(0);
        assertEquals(5, host.lastAnswer().code());
        listener.hangupReasonAck("门口机挂断");
        assertEquals("挂断hangupReasonAck:门口机挂断", host.lastAnswer().data.getString("msg"));
        listener.onError("断线");
        assertEquals(3, host.lastAnswer().code());
        // Six answers: one for the host call itself plus one for each of the five listener events.
        assertEquals(6, host.answers.size());
    }
}
