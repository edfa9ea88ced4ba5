/*
 * Drives the intercom monitor screen under Robolectric the way the host opens it: a "startMonitor"
 * call on the shared UniHost, after which the started activity is taken from host.opened and kept
 * in controller and screen. Tests then click views or call the screen's callbacks such as
 * reconnectAck, openAck, rcvHookNotify and monitorSuccess by hand. They check the host's last
 * answer (its code and msg), the latest dialog, view states and audio settings. Timed behaviour is
 * reached by advancing the main looper's clock with idleFor instead of waiting in real time.
 */
package com.nornefen.iface.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.melrarel.VideoCallFragment;
import com.nornefen.iface.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The monitor screen, opened as the plug-in opens it from startMonitor. */
@RunWith(RobolectricTestRunner.class)
public class IntercomMonitorActivityTest extends OpenedScreen<IntercomMonitorActivity> {
    /**
     * Kept so a test can pause, stop and destroy the opened screen itself and see what each
     * lifecycle step reports.
     */
    private ActivityController<IntercomMonitorActivity> controller;

    @SuppressWarnings("unchecked")
    private void monitor(String monitorParam) throws Exception {
        JSONObject options = new JSONObject();
        options.put("monitorParam", monitorParam);
        options.put("phone", "13800000000");
        host.call("startMonitor", options);
        // The call only starts the activity; running the looper lets the host build it, so opened
        // has an entry to take.
        host.runLooper();
        // host.opened does not carry the activity type, so this cast is unchecked.
        controller = (ActivityController<IntercomMonitorActivity>) host.opened.get(0);
        screen = controller.get();
    }

    @Test
    public void monitoringShowsVideoAndEnablesTheButtonsThenStopsAtTheCap() throws Exception {
        monitor("1-2");
        assertEquals(2, last().code());
        assertEquals("连接成功，开始视频", last().data.getString("msg"));
        assertEquals(View.GONE, view(R.id.intercom_monitor_connecting).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.intercom_monitor_top_rl).getVisibility());
        assertEquals(View.GONE, view(R.id.defaultimage).getVisibility());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.displayFl) instanceof VideoCallFragment);
        assertTrue(view(R.id.unlock_button).isEnabled());
        assertTrue(view(R.id.intercom_monitor_portrait_capture).isEnabled());
        assertTrue(view(R.id.intercom_monitor_portrait_talk).isEnabled());

        // Sixty-five seconds of looper time runs past the screen's monitoring limit, so it hangs
        // up and finishes with no user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("挂断", last().data.getString("msg"));
        assertTrue(screen.isFinishing());
        controller.destroy();
        // The end-of-monitoring answer comes from destroy, after the hang-up answer that finishing
        // produced.
        assertEquals("结束监控", last().data.getString("msg"));
    }

    @Test
    public void busyOrSilentUnitClosesTheScreen() throws Exception {
        // An empty monitorParam takes the busy path: code 8, the busy dialog, and the screen
        // closes.
        monitor("");
        assertEquals(8, last().code());
        assertEquals("系统忙，请稍后再试！", lastDialog());
        assertTrue(screen.isFinishing());

        host.call("startMonitor", JSONObject.parseObject("{\"monitorParam\":\"1-2\",\"phone\":\"13800000000\"}"));
        // Created but not yet resumed, the screen does not listen: the unit's answer never reaches it.
        IntercomMonitorActivity silent = Robolectric.buildActivity(IntercomMonitorActivity.class,
                shadowOf(host.app).getNextStartedActivity()).create().get();
        silent.reconnectAck(1);
        // Fifteen seconds with no answer heard is past the screen's wait, so it reports code 6
        // with a network-error message and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(6, last().code());
        assertEquals("网络异常", last().data.getString("msg"));
        assertTrue(silent.isFinishing());
    }

    @Test
    public void talkThenCloseTalk() throws Exception {
        monitor("1-2");
        click(R.id.intercom_monitor_portrait_talk);
        // Without RECORD_AUDIO the first click shows the no-permission dialog and requests it; a
        // denied result then yields code 10.
        assertEquals("没有录音权限，请开启后再试", lastDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(10, last().code());

        // With the permission granted, the same button starts talking, relabels itself to close
        // talk, and puts the phone on speaker in communication mode.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.intercom_monitor_portrait_talk);
        assertEquals("连接成功，开始通话", last().data.getString("msg"));
        assertEquals("关闭对讲", ((Button) view(R.id.intercom_monitor_portrait_talk)).getText().toString());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // While talking, leaving the screen does not finish it, unlike in leavingTheScreenHangsUp;
        // closing talk afterwards does.
        controller.pause().stop();
        assertFalse(screen.isFinishing());
        click(R.id.intercom_monitor_portrait_talk);
        assertTrue(screen.isFinishing());
        // Destroy puts the audio back: normal mode, speaker off.
        controller.destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void unlockAndCapture() throws Exception {
        monitor("1-2");
        // Unlocking reports code 7 and disables the button until openAck; an ack of 0 shows the
        // unlock-failed dialog and enables it again.
        click(R.id.unlock_button);
        assertEquals(7, last().code());
        assertFalse(view(R.id.unlock_button).isEnabled());
        screen.openAck(0);
        idle();
        assertEquals("开锁失败", lastDialog());
        assertTrue(view(R.id.unlock_button).isEnabled());

        // A capture locks its button, which comes back after three seconds of looper time.
        click(R.id.intercom_monitor_portrait_capture);
        assertEquals("抓拍成功", lastDialog());
        assertFalse(view(R.id.intercom_monitor_portrait_capture).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view(R.id.intercom_monitor_portrait_capture).isEnabled());
    }

    @Test
    public void noticesOfOtherUsersAndTheRemoteSide() throws Exception {
        monitor("1-2");
        // The effect shows only after the main looper runs, so each call is followed by idle();
        // "1" disables talking and reports code 8, "0" enables it again.
        screen.rcvHookNotify("1");
        idle();
        assertEquals(8, last().code());
        assertFalse(view(R.id.intercom_monitor_portrait_talk).isEnabled());
        screen.rcvHookNotify("0");
        idle();
        assertTrue(view(R.id.intercom_monitor_portrait_talk).isEnabled());

        // A remote result of 5 is reported as the other side being busy.
        screen.monitorSuccess(5, false, false);
        idle();
        assertEquals("对方系统忙", last().data.getString("msg"));
    }

    @Test
    public void leavingTheScreenHangsUp() throws Exception {
        monitor("1-2");
        // Stopping the screen while not talking ends monitoring at once.
        controller.pause().stop();
        assertTrue(screen.isFinishing());
        controller.destroy();

        monitor("1-2");
        // The back button reports code 9 and finishes the screen.
        click(R.id.back);
        assertEquals(9, last().code());
        assertTrue(screen.isFinishing());
    }
}
