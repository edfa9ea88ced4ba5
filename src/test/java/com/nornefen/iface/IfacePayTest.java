/*
 * Calls payNative through UniHost and checks the code and msg of the last answer to JS for each
 * payment type, for bad options, and for the activity-result path of type 3.
 * UnifyPayPlugin.setAnswer and UPPayAssistEx.setPayResult set what the pay libraries report. The
 * @After method resets both, so each test starts unpaid.
 */
package com.nornefen.iface;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.nornefen.iface.example.UniHost;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** payNative: unified pay (WeChat, Alipay, Alipay mini program) and UnionPay. */
@RunWith(RobolectricTestRunner.class)
public class IfacePayTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh host.
     */
    private final UniHost host = new UniHost(false);

    /**
     * These answers are static and outlive the test instance, so they are reset after every test.
     */
    @After
    public void unpaidAgain() {
        UnifyPayPlugin.setAnswer(null, null);
        UPPayAssistEx.setPayResult("fail");
    }

    /**
     * type is an Object so that tests can pass ints. runLooper opens any screen the call starts
     * and hands its result back before the last answer is read.
     */
    private UniHost.Answer pay(Object type, String appPayRequest) throws Exception {
        JSONObject options = new JSONObject();
        options.put("type", type);
        options.put("appPayRequest", appPayRequest);
        host.call("payNative", options);
        host.runLooper();
        return host.lastAnswer();
    }

    private static void assertAnswer(int code, String msg, UniHost.Answer answer) {
        assertEquals(code, answer.code());
        assertEquals(msg, answer.data.getString("msg"));
    }

    /**
     * Types 0, 1 and 2 give channels 01, 02 and 04 in the unpaid message, with code 0. After
     * setAnswer("0000", ...), every type answers code 1 with the library's message as msg.
     */
    @Test
    public void unifiedPayReachesJsPerChannel() throws Exception {
        String order = "{\"orderId\":\"A1\"}";
        assertAnswer(0, "未支付：渠道01，微信AppId wx_app_id_of_this_app", pay(0, order));
        assertAnswer(0, "未支付：渠道02", pay(1, order));
        assertAnswer(0, "未支付：渠道04", pay(2, order));

        UnifyPayPlugin.setAnswer("0000", "支付成功");
        assertAnswer(1, "支付成功", pay(0, order));
        assertAnswer(1, "支付成功", pay(1, order));
        assertAnswer(1, "支付成功", pay(2, order));
    }

    @Test
    public void payNativeChecksItsOptions() throws Exception {
        // No runLooper is needed, because the options check answers during the call itself.
        host.call("payNative", null);
        assertAnswer(0, "参数不正确options为null", host.lastAnswer());
        assertAnswer(0, "参数不正确appPayRequest为null", pay(1, null));
        assertAnswer(0, "参数不正确appPayRequest为空", pay(1, ""));
        assertAnswer(0, "参数格式不正确appPayRequest不是对象", pay(1, "A1"));
        // 7 is none of the known types.
        assertAnswer(0, "参数不正确type无法识别", pay(7, "{\"orderId\":\"A1\"}"));
    }

    /**
     * Type 3 opens a screen whose intent carries tn. The answer comes from the page's activity
     * result: "fail" gives code 0, "success" gives 1 and "cancel" gives -1.
     */
    @Test
    public void unionPayAnswersThroughTheActivityResult() throws Exception {
        assertAnswer(0, "云闪付支付失败！", pay(3, "{\"tn\":\"T20261212\"}"));
        // This is the first screen this host opened.
        Activity payScreen = host.opened.get(0).get();
        assertEquals("T20261212", payScreen.getIntent().getStringExtra("tn"));

        UPPayAssistEx.setPayResult("success");
        assertAnswer(1, "云闪付支付成功", pay(3, "{\"tn\":\"T20261212\"}"));
        UPPayAssistEx.setPayResult("cancel");
        assertAnswer(-1, "用户取消了云闪付支付", pay(3, "{\"tn\":\"T20261212\"}"));

        // A result with another request code, or with Iface.REQUEST_CODE but an empty intent, adds
        // no answer.
        int answers = host.answers.size();
        host.iface.onActivityResult(10, Activity.RESULT_CANCELED, null);
        host.iface.onActivityResult(Iface.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        assertEquals(answers, host.answers.size());
    }
}
