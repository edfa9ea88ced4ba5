/*
 * Receives intercom SDK events and turns a few of them into calls to Iface.callback. Network
 * problems go out with code 6, hangups with code 5 and errors with code 3. A successful device
 * call sends code 2 and then opens IntercomCallActivity with the event attached. The remaining
 * events are only logged or left empty. The class holds no state beyond its log tag.
 */
package com.nornefen.iface.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.nornefen.iface.AppProxy;
import com.nornefen.iface.Iface;
import com.nornefen.iface.activity.IntercomCallActivity;

public class IntercomListenerImpl implements IntercomListener {

    private final String TAG = IntercomListenerImpl.class.getSimpleName();

    public IntercomListenerImpl() {
    }

    @Override
    public void transferCall(String result) {

    }

    @Override
    public void videoStopAck() {

    }

    @Override
    public void openVideoAck(int errCode) {
        Log.i(TAG, "videoOpen=" + errCode);
    }

    @Override
    public void reconnectAck(int errCode) {
        Log.i(TAG, "reconnectAck=" + errCode);
    }

    @Override
    public void appCallSuccess(int result) {
    }

    @Override
    @Deprecated
    public void monitorSuccess(int mediaType) {
    }

    @Override
    public void monitorSuccess(int mediaType, boolean hasVideo, boolean hasAudio) {

    }

    @Override
    public void networkErr(int errCode) {
        Log.i(TAG, "networkErr=" + errCode);
        // Code 6 is shared with networkBadAck, so a receiver can tell a transport error from a
        // poor-network warning only by the text.
        Iface.callback(6, "网络传输异常networkErr:" + errCode);
    }

    @Override
    public void netStateAck() {

    }

    @Override
    public void rcvFirstVideo() {
        Log.i(TAG, "rcvFirstVideo");
    }

    @Override
    public void playFirstVideo() {

    }

    @Override
    public void closeVideoAck(int errCode) {
        Log.i(TAG, "videoClose=" + errCode);
    }

    @Override
    public void rcvHookNotify(String result) {
        Log.i(TAG, "rcvHookNotify=" + result);
    }

    @Override
    public void deviceHookSuccess() {
    }

    @Override
    public void hangupReasonAck(String reason) {
        Log.i(TAG, "hangupReasonAck");
        // Both this callback and rcvHangUp report code 5, so one hangup reaches Iface.callback
        // twice when the SDK sends both events.
        Iface.callback(5, "挂断hangupReasonAck:" + reason);
    }

    @Override
    public void leaveWordAck(int result) {
    }

    @Override
    public void answerAck(int errCode) {
        Log.i(TAG, "rcvAnswer=" + errCode);
    }

    @Override
    public void openAck(int errCode) {
        Log.i(TAG, "openNotify=" + errCode);
    }

    @Override
    public void rcvHangUp(int errCode) {
        Log.i(TAG, "rcvHangUp=" + errCode);
        Iface.callback(5, "通话已挂断rcvHangUp:" + errCode);
    }

    @Override
    public void cameraOffline() {

    }

    @Override
    public void houseChangeAck(byte[] bytes) {
        // The array must not be null, since its length is read for the log line.
        Log.i(TAG, "houseChangeAck" + bytes.length);
    }

    @Override
    public void deviceCallSuccess(EventInfo eventInfo) {
        Log.i(TAG, "deviceCallSuccess");
        // The callback goes out before the activity is started, so the connection is reported even
        // if starting the activity throws.
        Iface.callback(2, "连接设备成功");
        // The application context is not an activity, which is why FLAG_ACTIVITY_NEW_TASK is added
        // below; startActivity from such a context needs that flag.
        Context context = AppProxy.getApp();
        Intent in = new Intent(context, IntercomCallActivity.class);
        // setFlags first clears any earlier flags. CLEAR_TOP with SINGLE_TOP then reuses an
        // IntercomCallActivity already on top, delivering the intent to its onNewIntent instead of
        // stacking a second call screen.
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // EventInfo must be Serializable to go into the bundle, and the receiving activity has to
        // read it back under the key eventInfo.
        bundle.putSerializable("eventInfo", eventInfo);
        in.putExtras(bundle);
        context.startActivity(in);
    }

    @Override
    public void onError(String error) {
        Iface.callback(3, "onError:" + error);
    }

    @Override
    public void wanLoginoutAck() {
        Log.i(TAG, "wanLoginoutAck");
    }

    @Override
    public void networkBadAck() {
        Iface.callback(6, "当前网络不好");
    }
}
