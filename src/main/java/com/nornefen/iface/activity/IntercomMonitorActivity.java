/*
 * Runs an Android screen that asks IntercomManager to start monitoring the device named by the
 * launching intent, shows its video once monitoring succeeds, and lets the user answer to talk,
 * unlock the door and take snapshots. The IntercomListener callbacks turn SDK results into message
 * codes posted to mHandler, which updates the buttons and dialogs and reports status codes through
 * Iface.callback. Two delayed messages bound the session: MESSAGE_DEVICE_BUSY ends it if
 * monitoring has not succeeded within 15 seconds, and MESSAGE_HANGUP ends it 65 seconds after
 * success. A connectivity receiver starts reconnection on a worker thread. onDestroy removes the
 * listener, receiver, timer, pending messages and audio settings that the other steps set up.
 */
package com.nornefen.iface.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.melrarel.VideoCallFragment;
import com.nornefen.iface.Iface;
import com.nornefen.iface.R;
import com.nornefen.iface.utils.DialogUtils;
import com.nornefen.iface.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;

    /**
     * Acts as the IntercomListener registered with IntercomManager in onResume, as the click
     * listener for the unlock, capture and talk buttons, and as the audio focus listener passed to
     * requestAudioFocus.
     */
    public class IntercomMonitorActivity extends FragmentActivity implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener, IntercomListener {
        private static final int REQUEST_CODE = 1;//请求状态码
        /**
         * Requested as one batch when talk is pressed without RECORD_AUDIO.
         * onRequestPermissionsResult checks only the first result, which belongs to
         * READ_EXTERNAL_STORAGE.
         */
        private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS};
        /**
         * The constants below that name events are handler "what" codes; SUCCESS is instead
         * compared with the int results passed into the SDK callbacks.
         */
        private final static int MESSAGE_HANGUP = 1001;
        /**
         * True until the first connectivity broadcast. That first delivery only warns when Wi-Fi
         * is missing; only later deliveries can start a reconnect.
         */
        private boolean isFirstNetChange = true;
        /**
         * Re-enables the capture button 3 seconds after each snapshot.
         */
        private DelayTimer mDelayTimer;
        private ImageButton mBack;
        private Button mCapture;
        private Button mUnlock;
        private Button mTalk;
        /**
         * Becomes true once the user presses talk. onStop calls hangup only while it is false, so
         * an answered call is not terminated just because the screen stops.
         */
        private boolean isTalk = false;
        private static final int FAIL = 2;
        private static final int SUCCESS = 1;
        private static final int UNLOCK_SUCCESS = 2;
        private static final int UNLOCK_FAIL = 3;
        private static final int OTHER_HOOK = 4;
        private static final int NO_ONE_HOOK = 5;
        /**
         * Compared with both the string from rcvHookNotify and the one from getMonitorHookStatus:
         * "1" disables talk, "0" enables it.
         */
        private static final String OTHER_PICK_UP = "1";
        private static final String NO_ONE_PICK_UP = "0";
        private static final int RECONNECT = 9;
        private static final int ANSWER_SUCCESS = 7;
        private static final int MONITOR_SUCCESS = 8;
        private static final int MESSAGE_DEVICE_BUSY = 1002;
        private static final int NET_ERROR = 10;
        private static final int NET_BAD = 11;
        private static final int MONITOR_BUSY = 12;
        private static final int NET_STATE = 13;
        private static final int VIDEO_CLOSE = 14;
        private static final int REMOTE_BUSY = 5;
        /**
         * Holds the paths of snapshots taken on this screen; onSnapImage refuses a sixth one.
         */
        private ArrayList<String> mSnapList = new ArrayList<String>();
        private static final String TAG = IntercomMonitorActivity.class.getSimpleName();
        private AudioManager mAudioManager;
        private Context mContext;
        //for linphone
        private VideoCallFragment videoCallFragment;
        private ImageView mDefaultImage;
        private TextView mConnectingTv;
        private RelativeLayout intercomMonitorTopRl;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Lets the screen appear over the lock screen and stay lit while monitoring.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_intercom_monitor);
            mContext = this;
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // initView and initBroadcast must run before startMonitor. If startMonitor fails it
            // calls finish, and onDestroy then cancels mDelayTimer and unregisters
            // networkReceiver, so both must already exist.
            initView();
            initBroadcast();
            startMonitor();
            // Asks for transient focus on the music stream.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        /**
         * SDK接口回调
         */
        @Override
        public void deviceCallSuccess(EventInfo eventInfo) {
        }

        @Override
        public void onAudioFocusChange(int focusChange) {

        }

        @Override
        public void onError(String error) {

        }

        @Override
        public void cameraOffline() {

        }

        @Override
        public void openVideoAck(int result) {
        }

        /**
         * 长宽连接重连
         *
         * @param result 结果
         */
        @Override
        public void reconnectAck(int result) {
            // Any result other than 1 is shown as a network error.
            if (result == SUCCESS) {
                mHandler.sendEmptyMessage(RECONNECT);
            } else {
                mHandler.sendEmptyMessage(NET_ERROR);
            }
        }

        @Override
        public void hangupReasonAck(String showReason) {

        }

        /**
         * 网络质量异常回调
         *
         * @param errCode 错误码
         */
        @Override
        public void networkErr(int errCode) {
            Log.i(TAG, "networkErr:" + errCode);
            // Only error code 2 ends the session: the network-error dialog is shown at once and
            // the screen closes one second later. Other codes are only logged.
            if (errCode == 2) {
                mHandler.sendEmptyMessage(NET_ERROR);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Because isTalk is cleared before finish, onStop calls hangup, so
                        // IntercomManager.terminateCall runs as the screen closes.
                        isTalk = false;
                        finish();
                    }
                }, 1 * 1000);
            }
        }

        /**
         * 对讲应答
         *
         * @param result 结果
         */
        @Override
        public void answerAck(int result) {
            // A result of 1 leads to startTalking on the handler. Any other result only shows the
            // network-error dialog, and the talk button stays in its closing state.
            if (result == SUCCESS) {
                mHandler.sendEmptyMessage(ANSWER_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(NET_ERROR);
            }
        }

        @Override
        public void closeVideoAck(int result) {

        }

        /**
         * 接收到对讲挂断
         *
         * @param eventReason 挂断原因
         */
        @Override
        public void rcvHangUp(int eventReason) {
            // isTalk is not changed here, so onStop calls hangup only if the user had not started
            // talking.
            finish();
        }

        @Override
        public void deviceHookSuccess() {
        }

        /**
         * 开锁应答
         *
         * @param result 开锁结果
         */
        @Override
        public void openAck(int result) {
            // A result of 1 shows the unlock-success dialog. Any other result shows the failure
            // dialog and re-enables the unlock button.
            if (result == SUCCESS) {
                mHandler.sendEmptyMessage(UNLOCK_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(UNLOCK_FAIL);
            }
        }

        /**
         * 网络质量差
         */
        @Override
        public void networkBadAck() {
            mHandler.sendEmptyMessage(NET_BAD);
        }

        @Override
        public void transferCall(String number) {
        }

        @Override
        public void playFirstVideo() {
        }

        @Override
        public void rcvFirstVideo() {
        }

        @Override
        public void leaveWordAck(int result) {
        }

        @Override
        public void videoStopAck() {
            mHandler.sendEmptyMessage(VIDEO_CLOSE);
        }

        @Override
        public void appCallSuccess(int result) {
        }

        @Override
        public void netStateAck() {
            mHandler.sendEmptyMessage(NET_STATE);
        }

        @Override
        public void wanLoginoutAck() {
            ToastUtils.show(getApplicationContext(), "被其他账号登录");
        }

        @Override
        public void houseChangeAck(byte[] houseChange) {
            ToastUtils.show(getApplicationContext(), "长连接推送消息");
        }

        /**
         * 监视成功
         */
        @Override
        public void monitorSuccess(int mediaType, boolean hasVideo, boolean hasAudio) {
            // mediaType 1 counts as success and 5 as the remote side being busy. Other values post
            // nothing, so the 15-second MESSAGE_DEVICE_BUSY timeout eventually closes the screen.
            if (mediaType == 1) {
                mHandler.sendEmptyMessage(MONITOR_SUCCESS);
            } else if (mediaType == 5) {
                mHandler.sendEmptyMessage(MONITOR_BUSY);
            }
        }


        @Override
        public void monitorSuccess(int mediaType) {

        }

        /**
         * 转接接听摘机通知
         */
        @Override
        public void rcvHookNotify(String result) {
            // Other result strings are ignored and leave the talk button as it is.
            if (OTHER_PICK_UP.equals(result)) {
                mHandler.sendEmptyMessage(OTHER_HOOK);
            } else if (NO_ONE_PICK_UP.equals(result)) {
                mHandler.sendEmptyMessage(NO_ONE_HOOK);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Removing before adding means each resume leaves at most one registration of this
            // activity.
            IntercomManager.removeListener(this);
            IntercomManager.addListener(this);
        }

        private void initMedia() {
            // Called only from monitorSuccess, right before the video fragment is added.
            IntercomManager.openVideoCall();
        }

        private void initBroadcast() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, filter);
        }

        /**
         * Registered in initBroadcast and unregistered in onDestroy.
         */
        private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isFirstNetChange) {
                    String action = intent.getAction();
                    Log.e(TAG, "onReceive, action " + action);
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Only mobile and Wi-Fi networks are checked, so a connection of any other
                        // type does not start a reconnect.
                        NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                        boolean gprsConnected = gprs != null && gprs.isConnected();
                        boolean wifiConnected = wifi != null && wifi.isConnected();

                        boolean networkConnected = gprsConnected || wifiConnected;

                        if (networkConnected) {
                            // reconnectIntercom runs on a new thread rather than on the main
                            // thread that delivers this broadcast. The activity's reconnectAck
                            // callback maps reconnection results to RECONNECT or NET_ERROR.
                            new Thread(reconnectRunnable).start();
                        }
                    }

                } else {
                    isFirstNetChange = false;
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        boolean wifiConnected = wifi != null && wifi.isConnected();
                        // On the first delivery a warning is shown whenever Wi-Fi is down, even if
                        // mobile data is connected.
                        if (!wifiConnected) {
                            DialogUtils.showIntercomMsgCenter(mContext, R.string.video_intercom_without_wifi);
                        }
                    }
                }
            }
        };
        Runnable reconnectRunnable = new Runnable() {
            public void run() {
                IntercomManager.reconnectIntercom();
            }
        };

        private void startMonitor() {
            // Both values come from the launching intent; a missing extra is passed to
            // startMonitor as null.
            String deviceId = getIntent().getStringExtra("monitorParam");
            String phoneNumber = getIntent().getStringExtra("phoneNumber");
            // On failure the busy dialog is shown, code 8 is reported and the screen finishes. The
            // return keeps the timeout below from being armed.
            if (IntercomManager.startMonitor(deviceId, phoneNumber)) {
            } else {
                DialogUtils.showIntercomMsgCenter(mContext, R.string.call_state_leelenbusy);
                Iface.callback(8,"系统忙，请稍后再试！");
                finish();
                return;
            }
            // If monitorSuccess does not remove it within 15 seconds, MESSAGE_DEVICE_BUSY reports
            // code 6 and closes the screen.
            mHandler.sendEmptyMessageDelayed(MESSAGE_DEVICE_BUSY, 15000);
        }

        private void initView() {
            mBack = this.findViewById(R.id.back);
            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isTalk = false;
                    // Reports code 9; onDestroy then also reports code 5.
                    Iface.callback(9,"结束视频");
                    finish();
                }
            });
            // Counts down 3000 ms in 500 ms ticks. Only onFinish does anything, so this acts as a
            // 3-second delay.
            mDelayTimer = new DelayTimer(3000, 500);
            mUnlock = findViewById(R.id.unlock_button);
            mDefaultImage = findViewById(R.id.defaultimage);
            mUnlock.setOnClickListener(this);
            // Unlock, capture and talk stay disabled until monitorSuccess enables them; talk is
            // enabled there only when the hook status is "0".
            mUnlock.setEnabled(false);
            mCapture = findViewById(R.id.intercom_monitor_portrait_capture);
            mTalk = findViewById(R.id.intercom_monitor_portrait_talk);
            mCapture.setEnabled(false);
            mCapture.setOnClickListener(this);
            mTalk.setOnClickListener(this);
            mTalk.setEnabled(false);
            mConnectingTv = findViewById(R.id.intercom_monitor_connecting);
            intercomMonitorTopRl = findViewById(R.id.intercom_monitor_top_rl);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                // Back ends the session. Clearing isTalk first makes onStop terminate the call.
                case KeyEvent.KEYCODE_BACK:
                    isTalk = false;
                    finish();

                    return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        private void unLock() {
            // Stays disabled after a successful unlock; only UNLOCK_FAIL turns it back on.
            mUnlock.setEnabled(false);
            DialogUtils.showIntercomMsgCenter(mContext, R.string.unlocking);
            IntercomManager.openDoor();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Drops the pending 15-second and 65-second timeouts and any queued callback messages
            // so they cannot act on a destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
            unregisterReceiver(networkReceiver);
            IntercomManager.removeListener(this);
            mDelayTimer.cancel();
            isTalk = false;
            isFirstNetChange = true;
            mAudioManager.abandonAudioFocus(this);
            // Puts back the audio that startTalking set up for the call.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Undoes the speakerphone setting that startTalking turns on.
            mAudioManager.setSpeakerphoneOn(false);
            DialogUtils.dismissDialog();
            // Reports code 5 on every destroy, whatever ended the session.
            Iface.callback(5,"结束监控");
            finish();
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.unlock_button) {
                unLock();
            } else if (id == R.id.intercom_monitor_portrait_capture) {
                onSnapImage();
            } else if (id == R.id.intercom_monitor_portrait_talk) {
                // The talk button needs RECORD_AUDIO. Without it the user is told, the batch in
                // PERMISSIONS_STORAGE is requested, and the press does nothing more.
                int checkSelfPermission = PermissionChecker.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO);
                if (!(checkSelfPermission == PackageManager.PERMISSION_GRANTED)) {
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.no_record_permission);
                    //判断是否需要 向用户解释，为什么要申请该权限
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_CODE);
                } else {
                    // The button toggles: the first press answers and relabels it as close, and
                    // the second press ends the screen and terminates the call through onStop.
                    if (!isTalk) {
                        // Answering enables unlock again, even after an earlier unlock left it
                        // disabled.
                        mUnlock.setEnabled(true);
                        isTalk = true;
                        mTalk.setText(R.string.intercom_close_talk);
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_close_phone);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mTalk.setCompoundDrawables(null, drawable, null, null);
                        // The outcome arrives in answerAck; audio is routed only after
                        // ANSWER_SUCCESS.
                        IntercomManager.answerCall();
                    } else {
                        isTalk = false;
                        finish();
                    }
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == REQUEST_CODE) {
                // Only the first permission's result is checked; a refusal reports code 10.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "授权成功！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "授权被拒绝！", Toast.LENGTH_SHORT).show();
                    Iface.callback(10, "授权被拒绝");
                }
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            Log.i(TAG, "onStop");
            // Leaving the screen before talking hangs up; after talk was pressed, the call keeps
            // running while the screen is stopped.
            if (!isTalk) {
                hangup();
            }
        }

        private void hangup() {
            Log.d(TAG, "hangup");
            // finish is safe to repeat here, since onStop can follow a finish that already
            // started.
            IntercomManager.terminateCall();
            finish();
        }

        private void onSnapImage() {
            // Caps snapshots at five per screen: at size 5 the limit dialog is shown and nothing
            // is captured.
            if (mSnapList.size() >= 5) {
                DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_max);
                return;
            }
            // The file is named by the current time in milliseconds, for example
            // 1700000000000.jpg, in the external storage root.
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + System.currentTimeMillis() + ".jpg";
            IntercomManager.snapShot(path);
            // Capture stays disabled until DelayTimer finishes 3 seconds later, which stops rapid
            // repeated snapshots.
            mCapture.setEnabled(false);
            mDelayTimer.start();
            // The success dialog is shown right after snapShot is called; the file itself is not
            // checked.
            if (path != null) {
                mSnapList.add(path);
                DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_success);
            } else {
                DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_failed);
            }
        }

        /**
         * Created as a field, so it is bound to the thread that constructs the activity. SDK
         * callbacks post codes here so that UI changes happen on that thread.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Posted 65 seconds after monitoring succeeds; it ends the session even during
                    // a talk, because isTalk is cleared first.
                    case MESSAGE_HANGUP:
                        Log.v(TAG, "======MESSAGE_HANGUP挂断");
                        Iface.callback(5,"挂断");
                        isTalk = false;
                        IntercomMonitorActivity.this.finish();
                        break;
                    case MONITOR_SUCCESS:
                        // Also reports code 2, the same code startTalking reports.
                        monitorSuccess();
                        Iface.callback(2,"连接成功，开始视频");
                        break;
                    // Only reached if monitorSuccess did not cancel it within 15 seconds of
                    // startMonitor.
                    case MESSAGE_DEVICE_BUSY:
                        Log.i(TAG, "error_network_unreachable");
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.error_network_unreachable);
                        Log.v(TAG, "======MESSAGE_DEVICEBUSY挂断");
                        Iface.callback(6,"网络异常");
                        isTalk = false;
                        IntercomMonitorActivity.this.finish();
                        break;
                    case ANSWER_SUCCESS:
                        //摘机成功方法
                        startTalking();
                        break;
                    case RECONNECT:
                        // videoCallFragment is created only in monitorSuccess(), so a RECONNECT
                        // that arrives before MONITOR_SUCCESS has no video to restart.
                        if (videoCallFragment != null) {
                            videoCallFragment.onResume();
                        }
                        break;
                    case NET_BAD:
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_net_bad);
                        Iface.callback(6,"当前网络质量不佳");
                        break;
                    // Only reports the error; the screen stays open unless networkErr also
                    // scheduled a finish.
                    case NET_ERROR:
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_net_error);
                        Iface.callback(6,"网络不给力");
                        break;
                    case UNLOCK_SUCCESS:
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_talk_unlock_success);
                        Iface.callback(7,"开锁成功，5秒后自动关闭对讲");
                        break;
                    case UNLOCK_FAIL:
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.unlock_failed);
                        // Lets the user try again after a failed unlock.
                        mUnlock.setEnabled(true);
                        break;
                    case MONITOR_BUSY:
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.call_state_leelenrembusy);
                        Iface.callback(8,"对方系统忙");
                        break;
                    case OTHER_HOOK:
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_monitor_other_pick_up);
                        Iface.callback(8,"其它用户正在对讲，您暂时无法使用转对讲的功能");
                        // Another user has picked up, so talk is disabled; NO_ONE_HOOK turns it
                        // back on.
                        mTalk.setEnabled(false);
                        break;
                    case NO_ONE_HOOK:
                        mTalk.setEnabled(true);
                        break;
                    case VIDEO_CLOSE:
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_video_stop);
                        Iface.callback(9,"当前网络质量不佳,视频已停止");
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * A CountDownTimer whose only effect is re-enabling capture when it ends.
         */
        private class DelayTimer extends CountDownTimer {
            public DelayTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                mCapture.setEnabled(true);
            }
        }

        private void monitorSuccess() {
            // Arms the 65-second session limit and cancels the 15-second connect timeout. Both
            // must happen here, or the connect timeout would close a working session.
            mHandler.sendEmptyMessageDelayed(MESSAGE_HANGUP, 65000);
            mHandler.removeMessages(MESSAGE_DEVICE_BUSY);
            mUnlock.setEnabled(true);
            mCapture.setEnabled(true);
            // Any hook status other than "1" or "0" leaves talk disabled, as initView set it.
            String hookStatus = IntercomManager.getMonitorHookStatus();
            Log.e(TAG, "HookStatus1:" + hookStatus);
            if (OTHER_PICK_UP.equals(hookStatus)) {
                mTalk.setEnabled(false);
            } else if (NO_ONE_PICK_UP.equals(hookStatus)) {
                mTalk.setEnabled(true);
            }
            mConnectingTv.setVisibility(View.GONE);
            intercomMonitorTopRl.setVisibility(View.VISIBLE);

            // The video call is opened before the fragment that shows it is added.
            initMedia();

            // Kept in a field so that RECONNECT can restart the video; before this point RECONNECT
            // does nothing.
            videoCallFragment = new VideoCallFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.displayFl, videoCallFragment);
            transaction.commit();

            mDefaultImage.setVisibility(View.GONE);
            Log.i(TAG, "MONITOR-Back");
            // Swaps the three buttons to their enabled icons and dark text, each drawable given
            // bounds so setCompoundDrawables can draw it.
            Drawable drawable = getResources().getDrawable(R.mipmap.btn_unlock_press01);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mUnlock.setCompoundDrawables(null, drawable, null, null);
            mUnlock.setTextColor(Color.parseColor("#333333"));
            Drawable drawable1 = getResources().getDrawable(R.mipmap.btn_talk_press01);
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
            mTalk.setCompoundDrawables(null, drawable1, null, null);
            mTalk.setTextColor(Color.parseColor("#333333"));
            Drawable drawable2 = getResources().getDrawable(R.mipmap.btn_capture_press01);
            drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
            mCapture.setCompoundDrawables(null, drawable2, null, null);
            mCapture.setTextColor(Color.parseColor("#333333"));
        }

        private void startTalking() {
            // Runs only after answerAck reported success.
            IntercomManager.openAudioCall();
            // Turns the speakerphone on for the talk; onDestroy turns it off again.
            if (!mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(true);
            }
            mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            // Makes the hardware volume keys adjust the voice call stream while this screen is
            // shown.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            // API 21 and later use MODE_IN_COMMUNICATION; older versions use MODE_IN_CALL.
            // onDestroy restores MODE_NORMAL in both cases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            Iface.callback(2,"连接成功，开始通话");
        }
    }
