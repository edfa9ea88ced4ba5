/*
 * Billing stand-in for the unified pay SDK (com.chinaums.pppay.unify.UnifyPayPlugin), which no
 * registry serves. It opens no payment app and always answers unpaid; only a test's own call to
 * setAnswer gives another answer.
 */
package com.chinaums.pppay.unify;

import android.content.Context;

public class UnifyPayPlugin {
    /** The answer of a payment that was not made. */
    private static final String UNPAID = "1000";

    private static UnifyPayPlugin instance;
    private static String answerCode;
    private static String answerInfo;

    private String wxAppId;
    private UnifyPayListener listener;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    /** For tests only: every later request is answered so; a null code answers unpaid again. */
    public static void setAnswer(String resultCode, String resultInfo) {
        answerCode = resultCode;
        answerInfo = resultInfo;
    }

    /** The app's WeChat AppId, which WeChat payments need. */
    public void initialize(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        if (answerCode != null) {
            listener.onResult(answerCode, answerInfo);
            return;
        }
        String info = "未支付：渠道" + request.payChannel;
        if ("01".equals(request.payChannel)) {
            info += "，微信AppId " + wxAppId;
        }
        listener.onResult(UNPAID, info);
    }
}
