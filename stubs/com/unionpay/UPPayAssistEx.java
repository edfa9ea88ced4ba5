/*
 * Billing stand-in for the UnionPay SDK (com.unionpay.UPPayAssistEx), which no registry serves. Like
 * the real one it answers through an activity started for result from the given context, here
 * PayActivity, with the extra "pay_result": always "fail" (unpaid), unless a test's own call
 * to setPayResult says otherwise.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {
    /** Request code of the payment screen. */
    private static final int REQUEST_CODE = 10;

    private static String payResult = "fail";

    /** For tests only: the pay_result of every later payment ("success", "fail" or "cancel"). */
    public static void setPayResult(String result) {
        payResult = result;
    }

    static String payResult() {
        return payResult;
    }

    /** Opens the payment screen for the order tn; mode "00" is production, "01" test. */
    public static void startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }
}
