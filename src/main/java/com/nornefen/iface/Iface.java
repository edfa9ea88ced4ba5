/*
 * Exposes native payment, QR-code and door-intercom calls to a uni-app JavaScript page as one
 * module. Each JS entry point stores its callback and SDK instance in static fields, so the most
 * recent call owns every later result. Payment requests are validated in payNative, sent by type
 * to a pay helper, and finished either by a UnifyPayPlugin listener or, for the UPPayAssistEx and
 * monitor-page flows, by onActivityResult. These payment paths report a JSON object with code and
 * msg, mostly through callback(). QR-code and call requests answer their own callback directly.
 */
package com.nornefen.iface;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.telvozo.access.TelvoZoAccess;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.nornefen.iface.activity.IntercomMonitorActivity;
import com.unionpay.UPPayAssistEx;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class Iface extends UniModule {

    /**
     * Shared across all module instances and overwritten by every JS method call; async results
     * from pay listeners and activity results go to whichever callback was stored last.
     */
    private static UniJSCallback callback;
    /**
     * Fallback target for results when no callback is stored; callback() fires the global event
     * callBack on it.
     */
    private static AbsSDKInstance mmUniSDKInstance;

    /**
     * Used by startMonitor's startActivityForResult and matched in onActivityResult to recognise
     * the monitor page's reply.
     */
    public static int REQUEST_CODE = 1000;

    /**
     * 第三方支付
     */
    @UniJSMethod(uiThread = false)
    public void payNative(JSONObject options, UniJSCallback callback) {

        Log.i("payNative", JSON.toJSONString(options));
        // Stored before validation so that every error path below, and the later asynchronous pay
        // result, can reach the caller through callback().
        Iface.callback = callback;
        Iface.mmUniSDKInstance = mUniSDKInstance;
        Log.i("payNative", String.valueOf(Iface.callback));
        if (options != null) {
            // type: 0微信支付 1支付宝app支付 2支付宝小程序支付 3云闪付app支付
            // appPayRequest: 支付请求数据
            try {
                // getIntValue yields 0 when type is absent, so a request without type is routed to
                // payWX; a non-numeric type throws and is reported by the catch below.
                int type = options.getIntValue("type");
                String appPayRequest = options.getString("appPayRequest");
                if (appPayRequest != null) {
                    if (appPayRequest.length() == 0) {
                        Iface.callback(0, "参数不正确appPayRequest为空");
                    } else {
                        // 验证参数是否是json对象
                        if (!(appPayRequest.contains("{") && appPayRequest.contains("}"))) {
                            // Only the presence of braces is checked, not real JSON: "abc" lands
                            // here with code 0, while "{x}" passes on to the chosen pay helper.
                            Iface.callback(0, "参数格式不正确appPayRequest不是对象");
                        } else {
                            switch (type) {
                                case 0:
                                    payWX(appPayRequest); break;
                                case 1:
                                    payAliPay(appPayRequest); break;
                                case 2:
                                    payAliPayMiniPro(appPayRequest); break;
                                case 3:
                                    payCloudQuickPay(appPayRequest); break;
                                default:
                                    Iface.callback(0, "参数不正确type无法识别");
                            }
                        }
                    }
                } else {
                    Iface.callback(0, "参数不正确appPayRequest为null");
                }
            } catch (Exception e) {
                // Also catches runtime failures from the helpers, such as a ClassCastException
                // when payCloudQuickPay receives a JSON array; the exception message becomes msg
                // with code 0.
                Iface.callback(0, e.getMessage());
            }
        } else {
            Iface.callback(0, "参数不正确options为null");
        }
    }

    /**
     * Reports a result as {code, msg}; callers use 1 for success, 0 for failure and -1 for a
     * cancelled payment. invokeAndKeepAlive keeps the stored callback usable so it can receive
     * several results; if neither static is set, the result is only logged.
     */
    public static void callback(int code, String msg) {
        Log.i("UPPayment", String.valueOf(msg));
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("msg", msg);
        if (callback != null) {
            callback.invokeAndKeepAlive(data);
            Log.i("callback", data.toJSONString());
        } else if (mmUniSDKInstance != null) {
            mmUniSDKInstance.fireGlobalEventCallback("callBack", data);
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // mmUniSDKInstance is set only by a JS method call, so it is null if the lifecycle event
        // comes first.
        Log.i("onActivityResume", String.valueOf(mmUniSDKInstance));
    }

    @Override
    public boolean onActivityBack() {
        // The lifecycle hooks only log the stored instance and defer to the base class.
        Log.i("onActivityBack", String.valueOf(mmUniSDKInstance));
        return super.onActivityBack();
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Log.i("onActivityCreate", String.valueOf(mmUniSDKInstance));
    }

    /** 微信支付
     *
     */
    private void payWX(String appPayRequest) {
        // Type 0 from payNative maps here; channel "01" plus the raw request string make up the
        // plugin request.
        final UnifyPayRequest payRequest = new UnifyPayRequest();
        payRequest.payChannel = "01";
        payRequest.payData = appPayRequest;
        UnifyPayPlugin unifyPayPlugin = UnifyPayPlugin.getInstance(this.mUniSDKInstance.getContext());
        ApplicationInfo applicationInfo = null;
        try {
            // Manifest meta-data is only filled in when GET_META_DATA is requested; WX_APPID is
            // read from it and passed to initialize before the listener is set and the request
            // sent.
            applicationInfo = mUniSDKInstance.getContext().getPackageManager().getApplicationInfo(mUniSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        unifyPayPlugin.initialize(applicationInfo.metaData.getString("WX_APPID"));
        unifyPayPlugin.setListener(new UnifyPayListener() {
            @Override
            public void onResult(String resultCode, String resultInfo) {
                // Plugin result code "0000" maps to code 1; every other code maps to 0, with the
                // plugin's resultInfo as msg in both cases.
                if ("0000".equals(resultCode)) {//支付成功
                    Iface.callback(1, resultInfo);
                } else {
                    Iface.callback(0, resultInfo);
                }
            }
        });
        unifyPayPlugin.sendPayRequest(payRequest);
    }

    /**
     * 接收原生页面或云闪付支付返回的结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives both the monitor page's reply and the UPPayAssistEx payment result; a null
        // Intent returns without telling JS anything.
        Log.d("ddebug", "---onActivityResult---");
        if(data == null){
            return;
        }
        // 监听请求码
        if(requestCode == REQUEST_CODE && data.hasExtra("respond")){
            // Monitor reply: code 1 with the respond extra as msg, built inline in the same {code,
            // msg} shape callback() uses.
            JSONObject callbackData = new JSONObject();
            callbackData.put("code", 1);
            callbackData.put("msg", data.getStringExtra("respond"));

            if(callback !=null){
                callback.invokeAndKeepAlive(callbackData);
            }else{
                mmUniSDKInstance.fireGlobalEventCallback("callBack",callbackData);
            }
            return;
        }
        // Otherwise the result is treated as UnionPay's pay_result. A missing or unrecognised
        // value sends nothing to JS.
        String payResult = data.getStringExtra("pay_result");
        // pay_result is compared case-insensitively, so "SUCCESS" gives code 1, "fail" gives 0 and
        // "cancel" gives -1.
        if ("success".equalsIgnoreCase(payResult)) {
            Iface.callback(1, "云闪付支付成功");
        } else if ("fail".equalsIgnoreCase(payResult)) {
            Iface.callback(0, "云闪付支付失败！");
        } else if ("cancel".equalsIgnoreCase(payResult)) {
            Iface.callback(-1, "用户取消了云闪付支付");
        }
    }

    private void payAliPay(String appPayRequest) {
        // Type 1 maps here; same flow as payWX with channel "02", except that no initialize call
        // is made before the request.
        final UnifyPayRequest payRequest = new UnifyPayRequest();
        payRequest.payChannel = "02";
        payRequest.payData = appPayRequest;
        UnifyPayPlugin unifyPayPlugin = UnifyPayPlugin.getInstance(this.mUniSDKInstance.getContext());
        unifyPayPlugin.setListener(new UnifyPayListener() {
            @Override
            public void onResult(String resultCode, String resultInfo) {
                if ("0000".equals(resultCode)) {//支付成功
                    Iface.callback(1, resultInfo);
                } else {
                    Iface.callback(0, resultInfo);
                }
            }
        });
        unifyPayPlugin.sendPayRequest(payRequest);
    }

    private void payAliPayMiniPro(String appPayRequest) {
        // Type 2 maps here with channel "04"; the listener applies the same "0000" rule as payWX.
        final UnifyPayRequest payRequest = new UnifyPayRequest();
        payRequest.payChannel = "04";
        payRequest.payData = appPayRequest;
        UnifyPayPlugin unifyPayPlugin = UnifyPayPlugin.getInstance(this.mUniSDKInstance.getContext());
        unifyPayPlugin.setListener(new UnifyPayListener() {
            @Override
            public void onResult(String resultCode, String resultInfo) {
                if ("0000".equals(resultCode)) {//支付成功
                    Iface.callback(1, resultInfo);
                } else {
                    Iface.callback(0, resultInfo);
                }
            }
        });
        unifyPayPlugin.sendPayRequest(payRequest);
    }

    private void payCloudQuickPay(String payRequest) {
        // The tn field of the request JSON is the only request value passed to startPay; the
        // outcome arrives later in onActivityResult as the pay_result extra.
        String tn = "空";
        try{
            // A string that parses to a JSON array fails this cast with ClassCastException, which
            // is not caught here and reaches payNative's catch.
            JSONObject jobject = (JSONObject) JSON.parse(payRequest);
            tn = jobject.getString("tn");
        }catch (JSONException  e){
            e.printStackTrace();
            Iface.callback(0, e.getMessage());
        }
        UPPayAssistEx.startPay(this.mUniSDKInstance.getContext(), null, null, tn, "00");
    }

    /**
     * 动态二维码申请
     */
    @UniJSMethod(uiThread = false)
    public void getThirdQRUTF8Code(JSONObject options, UniJSCallback callback) {

        // Overwrites the shared statics too, so a payment result still pending afterwards is
        // delivered to this callback.
        Iface.callback = callback;
        Iface.mmUniSDKInstance = mUniSDKInstance;
        Log.i("getThirdQRUTF8Code", String.valueOf(Iface.callback));

        if (options == null){
            if (callback!=null){
                final JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "参数不正确！");
                data.put("qrCode", "");
                // Replies here use invoke rather than invokeAndKeepAlive, so each request is
                // answered once; failures carry code 0, a msg and an empty qrCode.
                callback.invoke(data);
            }

            return;
        }

        String cardId = options.getString("cardId"); //卡应用ID
        String startTimeStamp = options.getString("startTimeStamp"); //有效期开始时间
        String endTimeStamp   = options.getString("endTimeStamp"); //有效期结束时间

        String qrCode = "";

        // Time-bounded codes need both timestamps. If either is missing or empty, the unbounded
        // overload is used. Non-numeric text leaves qrCode empty, which is reported as failure.
        if (startTimeStamp != null && endTimeStamp != null && !startTimeStamp.isEmpty() && !endTimeStamp.isEmpty()){
            try {
                // For startTimeStamp "100" and endTimeStamp "abc", parseLong throws, qrCode stays
                // empty and the failure branch below answers.
                qrCode = TelvoZoAccess.getThirdQRUTF8Code(cardId,Long.parseLong(startTimeStamp),Long.parseLong(endTimeStamp));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            qrCode = TelvoZoAccess.getThirdQRUTF8Code(cardId);
        }

        // Success carries code 1 and the qrCode only, without msg.
        if (qrCode != null && !qrCode.isEmpty()){
            if (callback != null){
                final JSONObject data = new JSONObject();
                data.put("code", 1);
                data.put("qrCode", qrCode);

                callback.invoke(data);
            }
        } else {
            if (callback!=null){
                final JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "生成二维码数据失败！");
                data.put("qrCode", "");
                callback.invoke(data);
            }
        }

    }


    /**
     * 拨打单元门口机
     */
    @UniJSMethod(uiThread = false)
    public void startCall(JSONObject options, UniJSCallback callback) {

        Iface.callback = callback;
        Iface.mmUniSDKInstance = mUniSDKInstance;
        Log.i("startCall", String.valueOf(Iface.callback));

        if (options == null){
            if (callback!=null){
                final JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "参数不正确！options="+options);

                callback.invoke(data);
            }

            return;
        }

        String callParam = options.getString("callParam");
        String phone = options.getString("phone");

        // Both values must be present; empty strings are not rejected and are passed on to
        // IntercomManager.
        if (callParam == null || phone == null){
            if (callback!=null){
                final JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "参数不正确！【callParam="+callParam+"】,【phone="+phone+"】");

                callback.invoke(data);
            }

            return;
        }

        // 启动呼叫
        boolean flag = IntercomManager.startCall(callParam, phone);

        if (callback != null){
            JSONObject data = new JSONObject();

            // code is 1 whenever the call was attempted; whether IntercomManager accepted it is
            // reported separately in state and reflected in msg.
            data.put("code", 1);
            data.put("state", flag); // 表示成功 or 失败

            if(flag){
                data.put("msg", "正在尝试建立连接");
            } else {
                data.put("msg", "启动失败，请检查是否输入的实时有效参数（设备呼叫时间间隔小于45秒）");
            }

            callback.invokeAndKeepAlive(data);
        }
    }

    /**
     * 开启单元门口机视频监控
     */
    @UniJSMethod(uiThread = false)
    public void startMonitor(JSONObject options, UniJSCallback callback) {

        Iface.callback = callback;
        Iface.mmUniSDKInstance = mUniSDKInstance;
        Log.i("startMonitor", String.valueOf(Iface.callback));

        if (options == null){
            if (callback!=null){
                final JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "参数不正确！options="+options);
                callback.invoke(data);
            }

            return;
        }

        String monitorParam = options.getString("monitorParam");

        String phone = options.getString("phone");

        if (monitorParam == null || phone == null){
            if (callback!=null){
                final JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "参数不正确！【monitorParam="+monitorParam+"】,【phone="+phone+"】");
                callback.invoke(data);
            }

            return;
        }

        // 打开监控页面
        if(mUniSDKInstance != null){
            // The page gets monitorParam and phoneNumber; no callback is sent here, because its
            // reply comes back through onActivityResult under REQUEST_CODE. The cast below
            // requires the SDK context to be an Activity.
            Intent intent = new Intent(mUniSDKInstance.getContext(), IntercomMonitorActivity.class);
            intent.putExtra("monitorParam",monitorParam);
            intent.putExtra("phoneNumber",phone);

            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);
        }
    }
}
