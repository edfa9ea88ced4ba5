/*
 * Stand-in for the intercom cloud SDK's listener (com.telvozo.cloud.intercom.listener.IntercomListener),
 * which no registry serves: every callback the plug-in implements.
 */
package com.telvozo.cloud.intercom.listener;

import com.telvozo.cloud.intercom.entity.EventInfo;

/** What the cloud and the door unit report. Result codes: 1 success, anything else failure. */
public interface IntercomListener {
    void transferCall(String result);

    void videoStopAck();

    void openVideoAck(int result);

    void reconnectAck(int result);

    void appCallSuccess(int result);

    @Deprecated
    void monitorSuccess(int mediaType);

    void monitorSuccess(int mediaType, boolean hasVideo, boolean hasAudio);

    void networkErr(int errCode);

    void netStateAck();

    void rcvFirstVideo();

    void playFirstVideo();

    void closeVideoAck(int result);

    void rcvHookNotify(String result);

    void deviceHookSuccess();

    void hangupReasonAck(String reason);

    void leaveWordAck(int result);

    void answerAck(int result);

    void openAck(int result);

    void rcvHangUp(int reason);

    void cameraOffline();

    void houseChangeAck(byte[] houseChange);

    void deviceCallSuccess(EventInfo eventInfo);

    void onError(String error);

    void wanLoginoutAck();

    void networkBadAck();
}
