/*
 * Opens IntercomCallActivity as the plug-in does, through startCall on UniHost. It checks ringing,
 * permissions, answering, unlocking, video, speaker, snapshots, hang-up and network notices by
 * clicking views and calling the screen's callbacks, then reading the codes and messages sent to
 * JS. host, screen, click, view, last, lastDialog and idle come from OpenedScreen.
 */
package com.nornefen.iface.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melrarel.LinphoneManager;
import com.nornefen.iface.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** The call screen, opened as the plug-in opens it when a door unit calls. */
@RunWith(RobolectricTestRunner.class)
public class IntercomCallActivityTest extends OpenedScreen<IntercomCallActivity> {
    /**
     * This is the screen's AudioManager, read for the mode and the speakerphone state.
     */
    private final AudioManager audio;

    /**
     * Each instance makes its own startCall and opens its own screen.
     * hangUpByButtonBackKeyOrTheUnit builds more instances to get fresh screens.
     */
    public IntercomCallActivityTest() throws Exception {
        JSONObject options = new JSONObject();
        options.put("callParam", "1-2-301");
        options.put("phone", "13800000000");
        host.call("startCall", options);
        host.runLooper();
        // The first activity opened after startCall is the call screen.
        screen = (IntercomCallActivity) host.opened.get(0).get();
        audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Grants RECORD_AUDIO before the click, since answerWithoutMicrophoneIsRefused shows that
     * answering is refused without it.
     */
    private void answer() {
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.answer);
    }

    @Test
    public void ringingShowsTheUnitAndAsksForPermissions() {
        TextView name = (TextView) view(R.id.intercom_device_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("1-2-301", name.getText().toString());
        assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertEquals(View.VISIBLE, view(R.id.answer).getVisibility());
        assertFalse(view(R.id.speaker).isEnabled());

        // The screen asks for permissions on opening, with RECORD_AUDIO third in the request.
        // Denying them sends code 10.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[2]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(10, last().code());
    }

    @Test
    public void answerStartsTalking() {
        // Answering sends code 4, swaps the answer and hangup buttons for connecthangup, enables
        // speaker and unlock, hides the unit's name, turns the speakerphone on in communication
        // mode, and stops the vibration.
        answer();
        assertEquals(4, last().code());
        assertEquals("接听成功，开始通话", last().data.getString("msg"));
        assertEquals(View.VISIBLE, view(R.id.connecthangup).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.answer).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.hangup).getVisibility());
        assertTrue(view(R.id.speaker).isEnabled());
        assertTrue(view(R.id.unlock).isEnabled());
        assertEquals(View.GONE, view(R.id.intercom_device_name).getVisibility());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Hanging up while talking sends code 5 and finishes the screen. The speakerphone goes off
        // when the screen is destroyed, so the controller is destroyed before that check.
        click(R.id.connecthangup);
        assertEquals(5, last().code());
        assertTrue(screen.isFinishing());
        host.opened.get(0).destroy();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void answerWithoutMicrophoneIsRefused() {
        // No permission is granted here, so a dialog refuses the click, code 2 is sent and the
        // answer button stays.
        click(R.id.answer);
        assertEquals("没有录音权限，请开启后再试", lastDialog());
        assertEquals(2, last().code());
        assertEquals(View.VISIBLE, view(R.id.answer).getVisibility());
    }

    @Test
    public void unlockOpensTheDoorOrComesBackOnFailure() {
        // Unlocking sends code 7 and disables the button until the unit acknowledges.
        click(R.id.unlock);
        assertEquals(7, last().code());
        assertEquals("开锁成功", lastDialog());
        assertFalse(view(R.id.unlock).isEnabled());

        // openAck(0) is a failed unlock. idle runs what it leaves on the main looper before the
        // dialog is read, and the button comes back.
        screen.openAck(0);
        idle();
        assertEquals("开锁失败", lastDialog());
        assertTrue(view(R.id.unlock).isEnabled());
    }

    @Test
    public void videoAndSpeakerSwitchOffAndOn() {
        // The first click turns video off with code 9, shows the default image and disables
        // capture. The second click turns it back on with code 4.
        click(R.id.video);
        assertEquals(9, last().code());
        assertEquals(View.VISIBLE, view(R.id.defaultimage).getVisibility());
        assertFalse(view(R.id.captureImage).isEnabled());
        click(R.id.video);
        assertEquals(4, last().code());
        assertEquals("视频已开启", last().data.getString("msg"));
        assertEquals(View.GONE, view(R.id.defaultimage).getVisibility());
        assertTrue(view(R.id.captureImage).isEnabled());

        // The speaker stays disabled until the call is answered.
        answer();
        click(R.id.speaker);
        assertFalse(audio.isSpeakerphoneOn());
        click(R.id.speaker);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void atMostFiveSnapshotsEachAfterACooldown() {
        // Each snapshot disables capture for a while, and advancing the clock 2 s enables it
        // again. The sixth is refused with a limit dialog, and the button stays enabled.
        for (int i = 0; i < 5; i++) {
            click(R.id.captureImage);
            assertEquals("抓拍成功", lastDialog());
            assertFalse(view(R.id.captureImage).isEnabled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(view(R.id.captureImage).isEnabled());
        }
        click(R.id.captureImage);
        assertEquals("每次通话最多抓拍5张", lastDialog());
        assertTrue(view(R.id.captureImage).isEnabled());
    }

    @Test
    public void hangUpByButtonBackKeyOrTheUnit() throws Exception {
        click(R.id.hangup);
        assertEquals("挂断对讲", last().data.getString("msg"));
        assertTrue(screen.isFinishing());

        // The first screen has finished, so new instances give a fresh screen for the back key and
        // one for the unit's hang-up.
        IntercomCallActivityTest second = new IntercomCallActivityTest();
        second.screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(5, second.last().code());
        assertTrue(second.screen.isFinishing());

        IntercomCallActivityTest third = new IntercomCallActivityTest();
        third.screen.rcvHangUp(0);
        assertEquals("挂断", third.last().data.getString("msg"));
        assertTrue(third.screen.isFinishing());
        // Destroying the finished screen sends one more message to JS.
        third.host.opened.get(0).destroy();
        assertEquals("结束对讲", third.last().data.getString("msg"));
    }

    @Test
    public void networkNoticesAndReconnectAfterAConnectivityChange() throws Exception {
        // These callbacks leave their notices on the main looper, so idle runs before each read.
        // videoStopAck sends code 9, as switching video off does.
        screen.networkErr(1);
        idle();
        assertEquals("网络不给力", last().data.getString("msg"));
        screen.networkBadAck();
        idle();
        assertEquals("当前网络质量不佳", last().data.getString("msg"));
        screen.videoStopAck();
        idle();
        assertEquals(9, last().code());

        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When WiFi is disconnected, a connectivity broadcast makes the screen warn that mobile
        // data will be used.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("当前未连接WiFi，将使用移动网络", lastDialog());

        // The video window is cleared so that the loop below sees the reconnect restore it.
        LinphoneManager.getLc().setVideoWindow(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The restore is awaited by sleeping and idling, up to 50 rounds of 20 ms, about 1 s, and
        // the loop stops early once the window is back.
        for (int i = 0; i < 50 && LinphoneManager.getLc().getVideoWindow() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(LinphoneManager.getLc().getVideoWindow());
    }
}
