/*
 * Calls the QR code, intercom call and monitor JS methods through UniHost. It checks code, msg and
 * via of the answers, the screens the plug-in opens with their extras, and the module's lifecycle
 * hooks before any JS call.
 */
package com.nornefen.iface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.nornefen.iface.activity.IntercomCallActivity;
import com.nornefen.iface.activity.IntercomMonitorActivity;
import com.nornefen.iface.example.UniHost;
import com.telvozo.cloud.intercom.entity.EventInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The JS calls of the access QR code and the intercom. */
@RunWith(RobolectricTestRunner.class)
public class IfaceTest {
    private final UniHost host = new UniHost(false);

    /**
     * Takes key, value pairs: options("cardId", "C9") gives {"cardId":"C9"}. An odd count throws
     * at keysAndValues[i + 1]. Values are strings, so timestamps are passed as strings.
     */
    private static JSONObject options(String... keysAndValues) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /**
     * This does not run the looper, so it returns the answer given during the call. lastAnswer
     * throws if there is none.
     */
    private UniHost.Answer call(String method, JSONObject options) throws Exception {
        host.call(method, options);
        return host.lastAnswer();
    }

    @Test
    public void qrCodeWithAndWithoutValidityWindow() throws Exception {
        // With both timestamps, the code is the prefix, card id, start and end joined by "|".
        UniHost.Answer answer = call("getThirdQRUTF8Code", options("cardId", "C9", "startTimeStamp", "1700000000", "endTimeStamp", "1700003600"));
        assertEquals(1, answer.code());
        assertEquals("TZQR|C9|1700000000|1700003600", answer.data.getString("qrCode"));
        assertEquals("invoke", answer.via);

        // With no end, or with only a start, the code is just the prefix and card id.
        assertEquals("TZQR|C9", call("getThirdQRUTF8Code", options("cardId", "C9")).data.getString("qrCode"));
        assertEquals("TZQR|C9", call("getThirdQRUTF8Code", options("cardId", "C9", "startTimeStamp", "1700000000")).data.getString("qrCode"));
    }

    @Test
    public void qrCodeFailures() throws Exception {
        UniHost.Answer answer = call("getThirdQRUTF8Code", null);
        assertEquals(0, answer.code());
        assertEquals("参数不正确！", answer.data.getString("msg"));
        // Without cardId, generation fails and the answer has code 0, a failure msg and an empty
        // qrCode.
        answer = call("getThirdQRUTF8Code", options("startTimeStamp", "1", "endTimeStamp", "2"));
        assertEquals(0, answer.code());
        assertEquals("生成二维码数据失败！", answer.data.getString("msg"));
        assertEquals("", answer.data.getString("qrCode"));
    }

    @Test
    public void lifecycleEventsBeforeAnyJsCall() throws Exception {
        // As in a new process, no JS call has reached the module yet.
        Field instance = Iface.class.getDeclaredField("mmUniSDKInstance");
        // set(null, ...) works because the field is static. With it cleared, the hooks must not
        // throw, and back is not handled.
        instance.setAccessible(true);
        instance.set(null, null);
        host.iface.onActivityCreate();
        host.iface.onActivityResume();
        assertFalse(host.iface.onActivityBack());
    }

    @Test
    public void startCallOpensTheCallScreenWhenTheUnitConnects() throws Exception {
        // The first answer comes through invokeAndKeepAlive, so the callback stays open for later
        // answers on the same call.
        UniHost.Answer answer = call("startCall", options("callParam", "1-2-301", "phone", "13800000000"));
        assertEquals(1, answer.code());
        assertEquals(true, answer.data.getBoolean("state"));
        assertEquals("正在尝试建立连接", answer.data.getString("msg"));
        assertEquals("invokeAndKeepAlive", answer.via);

        // The looper then brings a second answer with code 2 and opens the call screen. Its
        // eventInfo extra carries callParam as deviceName.
        host.runLooper();
        assertEquals(2, host.answers.get(1).code());
        Activity screen = host.opened.get(0).get();
        assertTrue(screen instanceof IntercomCallActivity);
        EventInfo unit = (EventInfo) screen.getIntent().getSerializableExtra("eventInfo");
        assertEquals("1-2-301", unit.deviceName);
    }

    @Test
    public void startCallChecksItsOptions() throws Exception {
        assertEquals(0, call("startCall", null).code());
        // When phone is missing, the message names both values it received.
        UniHost.Answer answer = call("startCall", options("callParam", "1-2-301"));
        assertEquals(0, answer.code());
        assertEquals("参数不正确！【callParam=1-2-301】,【phone=null】", answer.data.getString("msg"));

        // An empty callParam passes the check with code 1, but state is false and no screen opens.
        answer = call("startCall", options("callParam", "", "phone", "13800000000"));
        assertEquals(1, answer.code());
        assertFalse(answer.data.getBoolean("state"));
        host.runLooper();
        assertTrue(host.opened.isEmpty());
    }

    @Test
    public void startMonitorOpensTheMonitorScreenAndItsResultReachesJs() throws Exception {
        // No answer is given until the looper runs.
        host.call("startMonitor", options("monitorParam", "1-2", "phone", "13800000000"));
        assertTrue(host.answers.isEmpty());
        // runLooper opens the monitor screen with monitorParam and phoneNumber extras, and code 2
        // reaches JS.
        host.runLooper();
        Activity screen = host.opened.get(0).get();
        assertTrue(screen instanceof IntercomMonitorActivity);
        assertEquals("1-2", screen.getIntent().getStringExtra("monitorParam"));
        assertEquals("13800000000", screen.getIntent().getStringExtra("phoneNumber"));
        assertEquals(2, host.lastAnswer().code());

        // The screen has not finished, so runLooper did not hand back a result. receiveResult on
        // the page calls PageActivity.onActivityResult, which forwards it to iface, and the
        // respond extra becomes msg with code 1.
        shadowOf(host.page).receiveResult(screen.getIntent(), Activity.RESULT_OK, new Intent().putExtra("respond", "已开门"));
        assertEquals(1, host.lastAnswer().code());
        assertEquals("已开门", host.lastAnswer().data.getString("msg"));
    }

    @Test
    public void startMonitorChecksItsOptions() throws Exception {
        assertEquals(0, call("startMonitor", null).code());
        UniHost.Answer answer = call("startMonitor", options("phone", "13800000000"));
        assertEquals("参数不正确！【monitorParam=null】,【phone=13800000000】", answer.data.getString("msg"));
        // After a failed check, nothing is started, not even for a result.
        host.runLooper();
        assertTrue(host.opened.isEmpty());
        assertNull(shadowOf(host.page).getNextStartedActivityForResult());
    }
}
