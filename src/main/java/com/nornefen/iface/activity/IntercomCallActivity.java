/*
 * Runs a full-screen incoming video intercom call: it wakes the screen over the lock screen,
 * rings, and lets the user answer, hang up, unlock the door, switch video and speaker, and take
 * snapshots. User actions call static IntercomManager methods, and the SDK replies through the
 * IntercomListener callbacks. Most of those callbacks post a message code to mHandler, so state
 * and views change on the main thread. Answering runs onAnswer, then answerCall, then answerAck,
 * then ANSWER_SUCCESS, then startTalking, which stops ringing, opens audio and switches the layout
 * through changeView. Flags such as isConnect, enableVideo, isVideoOn and mHangUpFlag are shared
 * by the click handlers, mHandler and onDestroy, which undoes the audio, sensor, wake lock and
 * receiver setup and reports the end of the call through Iface.callback.
 */
package com.nornefen.iface.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.nornefen.iface.Iface;
import com.nornefen.iface.R;
import com.nornefen.iface.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频对讲界面
 */
public class IntercomCallActivity extends FragmentActivity implements SensorEventListener,
        AudioManager.OnAudioFocusChangeListener, IntercomListener {
    private static final String TAG = IntercomCallActivity.class.getSimpleName();
    private Context mContext;
    // 对讲设备信息
    private EventInfo eventInfo;
    private TextView mIntercomDeviceName;
    private TextView mTvNoWifi;
    // 是否打开扬声器
    private boolean enableSpeaker;
    // 是否打开视频
    private boolean enableVideo = true;
    // 音响管理
    private AudioManager mAudioManager;
    /**
     * Set by hangup() before it finishes the activity, so onDestroy does not send a second
     * terminateCall after a local hang-up.
     */
    private boolean mHangUpFlag;
    /**
     * stopRinging cancels the vibrator and then nulls this field, so a later stopRinging call,
     * such as the one in onDestroy after startTalking, skips the vibrator.
     */
    private Vibrator mVibrator;
    /**
     * screenOn creates a wake-up lock here and drops it again at once. screenChange(true) later
     * stores a proximity lock here, and screenOff releases it in onDestroy.
     */
    private PowerManager.WakeLock mIncallWakeLock;
    // 抓图按钮
    private Button mSnapShot;
    // 视频预览是否已打开
    private boolean isVideoOn;
    // 是否已接听
    private boolean isConnect;
    // 视频显示
    private VideoCallFragments videoCallFragment;
    // 默认图片
    private ImageView mDefaultImage;
    // 视频按钮
    private Button mVideo;
    // 扬声器按钮
    private Button mSpeaker;
    // 挂断按钮
    private Button mHangup;
    // 接听按钮
    private Button mAnswer;
    // 解锁按钮
    private Button unlock;
    // 接听挂断按钮
    private Button mConnectHangup;
    private SensorManager mSensorManager;
    /**
     * True until networkReceiver handles its first broadcast. That broadcast is the sticky
     * CONNECTIVITY_ACTION delivered right after registration, so it only warns when Wi-Fi is
     * missing and does not reconnect.
     */
    private boolean isFirst = true;

    /**
     * Result value reported by the SDK ack callbacks. It is separate from the mHandler message
     * codes below, even though OPEN_VIDEO also equals 1.
     */
    private static final int SUCCESS = 1;

    /**
     * Message codes for mHandler. Each SDK callback that changes the UI maps to one of these so
     * the work runs on the main thread.
     */
    private static final int OPEN_VIDEO = 1;
    private static final int CLOSE_VIDEO = 2;
    private static final int OPEN_SUCCESS = 3;
    private static final int OPEN_FAIL = 4;
    private static final int ANSWER_SUCCESS = 5;
    private static final int RECONNECT = 6;
    private static final int NET_ERROR = 7;
    private static final int NET_BAD = 8;
    private static final int NET_STATE = 9;
    private static final int VIDEO_CLOSE = 10;
    // 首次打开视频时隐藏默认图片的延时
    private static final int SHOW_DELAY = 1000;

    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the request made in
     * onCreate.
     */
    private static final int REQUEST_CODE = 0x01;
    /**
     * Requested as one batch in onCreate each time the activity is created. RECORD_AUDIO is
     * checked again in onAnswer before a call can be answered.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};


    /**
     * Guards openAudioCall in startTalking so audio is opened at most once per activity, even if a
     * second answer success arrives.
     */
    private boolean isSoundOn;
    private boolean isMicroOn;
    // 抓图延时
    private DelayTimer mDelayTimer;
    /**
     * Paths of the snapshots taken in this call. onSnapImage refuses any capture once five are
     * stored, so a sixth press only shows the limit dialog. The list is cleared in onDestroy.
     */
    private ArrayList<String> mSnaplist = new ArrayList<>();
    /**
     * Set when the user presses answer, before the SDK confirms it. NET_BAD warnings are shown
     * while this or enableVideo is true.
     */
    private boolean isTalk = false;

    /**
     * Cleared by the first changeView call in onCreate, so onAnswer and onVideoStatusChange do not
     * call openVideoCall again after creation.
     */
    private boolean isFirstOpenVideo = true;

    /**
     * Registered in initBroadcast and unregistered in onDestroy. Its onReceive runs on the main
     * thread.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 当前网络是否连接
            if (!isFirst) {
                String action = intent.getAction();
                Log.e(TAG, "onReceive, action " + action);
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    boolean isGPRS = false;
                    boolean isWifi = false;
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo gprsNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (gprsNetInfo != null && gprsNetInfo.isConnected()) {
                        isGPRS = true;
                    }
                    if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
                        isWifi = true;
                    }
                    // Any connected mobile or Wi-Fi network starts a reconnect. The SDK call runs
                    // on a new thread instead of the broadcast thread, and its result comes back
                    // through reconnectAck.
                    if (isGPRS || isWifi) {
                        new Thread(reconnectRunnable).start();
                    }
                }
            } else {
                String action = intent.getAction();
                // Cleared before the action check, so only the very first broadcast takes this
                // branch, whatever its action.
                isFirst = false;
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // 首次只提示未连接WiFi
                    if (wifiNetInfo == null || !wifiNetInfo.isConnected()) {
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.video_intercom_without_wifi);
                    }
                }
            }
        }
    };

    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // The return value is only logged. The UI reacts to reconnectAck instead.
            int ret = IntercomManager.reconnectIntercom();
            Log.i(TAG, "reconnectIntercom+Ret:" + ret);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen appear over the lock screen and keeps the display on while this
        // window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;

        Bundle bundle = getIntent().getExtras();
        // If eventInfo is missing, the activity ends before any listener, receiver or sensor is
        // registered. onDestroy checks the same field to skip its cleanup.
        eventInfo = (EventInfo) bundle.getSerializable("eventInfo");
        if (eventInfo == null) {
            finish();
            return;
        }

        Log.i(TAG, "onCreate");

        // Video is requested at creation, before the user answers. Setting isVideoOn here means
        // onAnswer does not request it a second time.
        isVideoOn = true;
        IntercomManager.openVideoCall();
        initView();
        initBroadcast();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The proximity listener's callbacks are empty. Screen blanking near the ear comes from
        // the proximity wake lock taken in screenChange(true).
        Sensor proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        // Starts as true to match startTalking, which turns the speakerphone on, so the first
        // speaker icon shown after answering is btn_speaker_on.
        enableSpeaker = true;

        // 唤醒屏幕
        screenOn();
        // Must follow initView and the AudioManager and Vibrator lookups, because startRinging
        // sets mIntercomDeviceName and uses both services.
        startRinging();
        // With isConnect still false, this shows the answer and hang-up buttons, hides the
        // connected hang-up button and disables the speaker button.
        changeView();
        // 请求音频Focus
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Toast.makeText(this, "呼叫住家号:" + eventInfo.neighStructure + "\n小区号:" + eventInfo.neighNo, Toast.LENGTH_SHORT).show();

        // 用户曾拒绝过权限时给出提示
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            Toast.makeText(IntercomCallActivity.this,"请开通相关权限，否则无法正常使用本应用！",Toast.LENGTH_SHORT).show();

        // The outcome arrives in onRequestPermissionsResult. The Toast above only appears if the
        // user has refused storage access before.
        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_CODE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only grantResults[0] is read, which is READ_EXTERNAL_STORAGE, the first entry of
        // PERMISSIONS_STORAGE. An empty array, as when the request is cancelled, counts as refused
        // and reports code 10.
        switch (requestCode){
            case REQUEST_CODE:
                // 同意 grantResults[0]结果，grantResults.length是数字长度，大于0表示有申请的权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Toast toast = Toast.makeText(this,"授权成功！",Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    Toast toast = Toast.makeText(this,"授权被拒绝！",Toast.LENGTH_SHORT);
                    toast.show();
                    Iface.callback(10,"用户拒绝授权！");
                }
                break;
        }
    }

    /**
     * 重新注册对讲监听
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 先删除再添加，保证监听器只有1个
        IntercomManager.removeListener(this);
        IntercomManager.addListener(this);
    }

    /**
     * 初始化界面
     */
    public void initView() {
        // Must come before the findViewById calls below, because they look up views in this
        // layout.
        setContentView(R.layout.activity_intercom_call);
        mAnswer = findViewById(R.id.answer);
        mHangup = findViewById(R.id.hangup);
        mSnapShot = findViewById(R.id.captureImage);
        mVideo = findViewById(R.id.video);
        mSpeaker = findViewById(R.id.speaker);
        mConnectHangup = findViewById(R.id.connecthangup);
        mDefaultImage = findViewById(R.id.defaultimage);
        mTvNoWifi = findViewById(R.id.tv_no_wifi);
        mIntercomDeviceName = findViewById(R.id.intercom_device_name);

        // Its enabled state is managed by onAnswer, onUnlock and the OPEN_FAIL message.
        unlock = findViewById(R.id.unlock);

        // 按钮在未接听前不可用
        mSpeaker.setEnabled(false);
        // 抓图延时
        mDelayTimer = new DelayTimer(2000, 500);

        // getActionBar returns null when the theme has no action bar, so the custom title setup is
        // skipped in that case.
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setCustomView(R.layout.ui_actionbar);
            // 只显示自定义视图
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // 返回键
            ImageButton mActionBack = actionBar.getCustomView().findViewById(R.id.actionbar_back);
            // 不使用返回键
            mActionBack.setVisibility(View.INVISIBLE);
            mActionBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hangup();
                }
            });
            // title
            TextView mActionBarTitle = actionBar.getCustomView().findViewById(
                    R.id.actionbar_title_textview);
            mActionBarTitle.setText(R.string.visualIntercom);
        }
        // Fills R.id.display. changeView, onVideoStatusChange and the RECONNECT message later call
        // its onResume directly to restart the picture.
        videoCallFragment = new VideoCallFragments();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        //添加一个fragment
        ft.add(R.id.display, videoCallFragment);
        ft.commit();
    }

    /**
     * 初始化广播
     */
    private void initBroadcast() {
        // Only CONNECTIVITY_ACTION is listened for. The receiver tells the first, sticky broadcast
        // apart from later ones by using isFirst.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, mIntentFilter);
    }

    /**
     * 改变显示视图
     */
    private void changeView() {
        // 连接挂断按钮
        mConnectHangup.setVisibility(isConnect ? View.VISIBLE : View.INVISIBLE);
        // 挂断按钮
        mHangup.setVisibility(isConnect ? View.INVISIBLE : View.VISIBLE);
        // 接听按钮
        mAnswer.setVisibility(isConnect ? View.INVISIBLE : View.VISIBLE);
        // 扬声器使能
        mSpeaker.setEnabled(isConnect);

        // The speaker icon is refreshed only after answering. Before that the button is disabled
        // and keeps the icon from the layout.
        if (isConnect) {
            Drawable dw = getResources().getDrawable(
                    enableSpeaker ? R.mipmap.btn_speaker_on : R.mipmap.btn_speaker_off);
            dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
            mSpeaker.setCompoundDrawables(null, dw, null, null);
        }

        // 抓图按钮使能
        mSnapShot.setEnabled(enableVideo);
        if (!enableVideo) {
            mDefaultImage.setVisibility(View.VISIBLE);
        } else {
            // On the first call, made from onCreate, the default image stays up for SHOW_DELAY
            // (1000 ms) while the stream starts. Later calls hide it at once after resuming the
            // fragment.
            if (isFirstOpenVideo) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDefaultImage.setVisibility(View.GONE);
                    }
                }, SHOW_DELAY);
                isFirstOpenVideo = false;
            } else {
                videoCallFragment.onResume();
                mDefaultImage.setVisibility(View.GONE);
            }
        }
        Drawable dw = getResources().getDrawable(
                enableVideo ? R.mipmap.btn_video_on : R.mipmap.btn_video_off);
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        mVideo.setCompoundDrawables(null, dw, null, null);
    }

    /**
     * 扬声器按钮软件切换
     */
    public void onSpeakerChange(View view) {
        // The flag is flipped first so the icon and the audio routing both follow the new state.
        // Starting from true, the first press shows btn_speaker_off and routes audio to the
        // earpiece.
        enableSpeaker = !enableSpeaker;
        Drawable dw = getResources().getDrawable(
                enableSpeaker ? R.mipmap.btn_speaker_on : R.mipmap.btn_speaker_off);
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        mSpeaker.setCompoundDrawables(null, dw, null, null);

        // 切换扬声器和耳机
        mAudioManager.setSpeakerphoneOn(enableSpeaker);
        // Switching the speaker back on only calls setSpeakerphoneOn(true). The audio mode set
        // earlier is left as it is.
        if (!enableSpeaker) {
            mAudioManager.setRouting(AudioManager.MODE_NORMAL,
                    AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }

    /**
     * 抓图按钮事件
     */
    public void onSnapImage(View view) {
        // The limit counts requested captures stored in mSnaplist. It is checked before any SDK
        // call.
        if (mSnaplist.size() >= 5) {
            DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_max);
            return;
        }

        // The file goes to the root of external storage and is named by the current epoch
        // milliseconds, for example <millis>.jpg.
        String snapPath = Environment.getExternalStorageDirectory().getPath()
                + File.separator + System.currentTimeMillis() + ".jpg";
        IntercomManager.snapShot(snapPath);
        // 抓图按钮禁用
        mSnapShot.setEnabled(false);
        // The button stays disabled until DelayTimer.onFinish about two seconds later, which
        // limits captures to one per two seconds.
        mDelayTimer.start();
        if (snapPath != null) {
            mSnaplist.add(snapPath);
            DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_success);
        } else {
            DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_failed);
        }

    }

    /**
     * 用户执行开锁请求（调用SDK的方法）
     */
    public void onUnlock(View view) {
        Log.i(TAG, "unlock");
        // Disabled while a door-open request is pending. OPEN_FAIL enables it again, while
        // OPEN_SUCCESS leaves it disabled.
        unlock.setEnabled(false);
        DialogUtils.showIntercomMsgCenter(mContext, R.string.unlocking);
        IntercomManager.openDoor();
    }

    /**
     * 接听
     */
    public void onAnswer(View view) {
        // Without the microphone permission the call is not answered, and nothing else in this
        // method runs.
        boolean record = PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED;
        if (!record) {
            DialogUtils.showIntercomMsgCenter(mContext, R.string.no_record_permission);
            return;
        }
        // 开锁按钮启用
        unlock.setEnabled(true);
        Log.d(TAG, "onAnswer");
        // Set before answerCall, so NET_BAD warnings already show while the answer is waiting for
        // its ack.
        isTalk = true;
        // Skips openVideoCall when video is open, from onCreate or an earlier toggle.
        if(isFirstOpenVideo || !isVideoOn){
            IntercomManager.openVideoCall();
            isFirstOpenVideo = false;
        }
        // The video flags are set to on before the answer is acknowledged. startTalking runs only
        // when answerAck reports SUCCESS.
        enableVideo = true;
        isVideoOn = true;
        IntercomManager.answerCall();
    }

    /**
     * 挂断
     */
    private void hangup() {
        Log.d(TAG, "hangup");
        // Set before finish(), so the onDestroy that follows skips its own hangup().
        mHangUpFlag = true;
        IntercomManager.terminateCall(2);
        Iface.callback(5,"挂断对讲");
        finish();
    }

    /**
     * Hang-up button shown before answering. After answering, onAnswerHangUp below is used
     * instead, and both end the call the same way.
     */
    public void onHangUp(View view) {
        hangup();
    }

    public void onAnswerHangUp(View view) {
        hangup();
    }

    /**
     * 开关视频
     */
    public void onVideoChange(View view) {
        // Asks the SDK for the opposite of the acknowledged state in isVideoOn. The UI changes
        // only when openVideoAck or closeVideoAck arrives and mHandler calls onVideoStatusChange.
        if (!isVideoOn) {
            IntercomManager.videoChange(true);
        } else {
            IntercomManager.videoChange(false);
        }
    }

    /**
     * 视频改变
     */
    private void onVideoStatusChange() {
        // Flips enableVideo instead of reading the ack, so each OPEN_VIDEO or CLOSE_VIDEO message
        // switches the icon, the default image and the snapshot button.
        enableVideo = !enableVideo;
        if (enableVideo) {
            // Only reached when video is enabled again before changeView has run once. In that
            // case the SDK stream is opened and the fragment resumed here.
            if (isFirstOpenVideo) {
                IntercomManager.openVideoCall();
                videoCallFragment.onResume();
                isFirstOpenVideo = false;
            }
        }

        Drawable dw = getResources().getDrawable(
                enableVideo ? R.mipmap.btn_video_on : R.mipmap.btn_video_off);
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        mVideo.setCompoundDrawables(null, dw, null, null);

        if (!enableVideo) {
            mDefaultImage.setVisibility(View.VISIBLE);
        } else {
            mDefaultImage.setVisibility(View.GONE);
        }
        // Keeps snapshots possible only while video is shown. DelayTimer.onFinish also reads
        // enableVideo, so a capture taken just before video is closed does not enable the button
        // again.
        mSnapShot.setEnabled(enableVideo);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 未完成初始化时没有可释放的资源
        if (eventInfo == null) {
            return;
        }
        // Cancelling the timer stops onFinish from touching mSnapShot after the activity is
        // destroyed.
        mDelayTimer.cancel();
        // Covers endings that did not go through hangup(), such as rcvHangUp or the system
        // finishing the activity, so the SDK still gets terminateCall.
        if (!mHangUpFlag) {
            // 挂断
            hangup();
        }
        // Restores MODE_NORMAL and stops vibration in case the call was never answered.
        stopRinging();
        mAudioManager.setSpeakerphoneOn(false);
        // Releases the proximity lock from screenChange(true), if one is held. screenOn does not
        // leave a lock behind.
        screenOff();
        IntercomManager.removeListener(this);

        mSensorManager.unregisterListener(this);
        // Safe to call only because the eventInfo check above ensures initBroadcast ran.
        // Unregistering a receiver that was never registered throws.
        unregisterReceiver(networkReceiver);
        // 清空抓图路径集合
        mSnaplist.clear();
        DialogUtils.dismissDialog();
        // Reported on every full teardown. A local or remote hang-up has already reported code 5
        // once before this.
        Iface.callback(5,"结束对讲");
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the call instead of only closing the screen, and returning true consumes the
        // key.
        switch (keyCode) {
            // 返回键
            case KeyEvent.KEYCODE_BACK:
                hangup();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 唤醒屏幕
     */
    private void screenOn() {
        // Acquiring a FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is
        // released right away because FLAG_KEEP_SCREEN_ON keeps the screen on from then on.
        if (mIncallWakeLock == null) {
            PowerManager powerManager = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            mIncallWakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "incall");
        }
        mIncallWakeLock.acquire();
        mIncallWakeLock.release();
        // Clearing the field lets screenChange(true) create its own proximity lock later.
        mIncallWakeLock = null;
    }

    /**
     * 释放唤醒锁
     */
    private void screenOff() {
        if (mIncallWakeLock != null) {
            mIncallWakeLock.release();
            mIncallWakeLock = null;
        }
    }

    /**
     * 改变锁屏
     */
    private void screenChange(boolean isOn) {
        // When isOn is true, a proximity lock turns the screen off while something covers the
        // sensor during the call. When isOn is false, any held lock is released, and if none is
        // held nothing happens.
        if (isOn) {
            if (mIncallWakeLock == null) {
                PowerManager powerManager = (PowerManager) this
                        .getSystemService(Context.POWER_SERVICE);
                mIncallWakeLock = powerManager.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "leelencloud");
            }
            if (mIncallWakeLock != null) {
                mIncallWakeLock.acquire();
            }
        } else {
            if (mIncallWakeLock == null) {
                return;
            } else {
                mIncallWakeLock.release();
                mIncallWakeLock = null;
            }
        }
    }

    /**
     * 开启铃声
     */
    private void startRinging() {
        // The device name is shown only when the SDK supplied one. startTalking hides it again
        // once the call is answered.
        Log.i(TAG, "eventInfo.deviceName:" + eventInfo.deviceName);
        if (eventInfo.deviceName != null) {
            mIntercomDeviceName.setVisibility(View.VISIBLE);
            mIntercomDeviceName.setText(eventInfo.deviceName);
        }
        // 获取当前音量模式
        int mode = mAudioManager.getRingerMode();
        Log.d(TAG, "startRinging mode is " + mode);
        // Nothing rings in silent mode. In vibrate or normal mode the device vibrates, and the
        // audio mode becomes MODE_RINGTONE.
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            if (mode == AudioManager.RINGER_MODE_VIBRATE || mode == AudioManager.RINGER_MODE_NORMAL) {
                if (mVibrator != null) {
                    // The pattern alternates off and on times starting with off: 0 ms wait, 1000
                    // ms on, 1000 ms off. Repeat index 1 loops the on/off pair until stopRinging
                    // cancels it.
                    long[] pattern = {0, 1000, 1000};
                    mVibrator.vibrate(pattern, 1);
                }
            }
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        }
    }

    /**
     * 停止声音
     */
    private void stopRinging() {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        // Runs on every call, even when vibration was already stopped, so the ringtone mode from
        // startRinging is always undone.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        Log.d(TAG, "stopRinging");
    }

    /**
     * 开始通话
     */
    private void startTalking() {
        // Must be set before changeView so the layout switches to the connected buttons and
        // enables the speaker.
        isConnect = true;
        stopRinging();
        Iface.callback(4,"接听成功，开始通话");
        mIntercomDeviceName.setVisibility(View.GONE);
        changeView();
        // 改变锁屏
        screenChange(true);
        // 打开音频
        if (!isSoundOn) {
            // Opens the SDK audio channel once. isSoundOn stops a second ANSWER_SUCCESS from
            // opening it again.
            IntercomManager.openAudioCall();
            isSoundOn = true;
        }
        if (!isMicroOn) {
            isMicroOn = true;
        }
        // Matches the initial enableSpeaker value of true, so the speaker icon and the real
        // routing agree after answering.
        if (!mAudioManager.isSpeakerphoneOn()) {
            // 打开扬声器
            mAudioManager.setSpeakerphoneOn(true);
        }
        mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // MODE_IN_COMMUNICATION is used from Lollipop onward, and MODE_IN_CALL on older versions,
        // the same split as in onSpeakerChange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    /**
     * 抓拍延时
     */
    private class DelayTimer extends CountDownTimer {

        /**
         * Created in initView with 2000 ms total and 500 ms ticks. Only onFinish acts, so each
         * start keeps the snapshot button disabled for two seconds.
         */
        public DelayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Enables the button again only if video is still enabled when the delay ends.
            mSnapShot.setEnabled(enableVideo);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public void deviceCallSuccess(EventInfo eventInfo) {

    }

    @Override
    public void monitorSuccess(int cmd) {
    }

    /**
     * The SDK's error text is passed to Iface.callback as it is, without going through mHandler.
     */
    @Override
    public void onError(String error) {
        Iface.callback(3,error);
    }

    /**
     * 打开视频应答（对讲SDK提供的方法）
     */
    @Override
    public void openVideoAck(int cmd) {
        // Any result other than SUCCESS is shown as a network error, and the video state is not
        // changed.
        if (cmd == SUCCESS) {
            mHandler.sendEmptyMessage(OPEN_VIDEO);
        } else {
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    /**
     * 关闭视频应答（对讲SDK提供的方法）
     */
    @Override
    public void closeVideoAck(int cmd) {
        if (cmd == SUCCESS) {
            mHandler.sendEmptyMessage(CLOSE_VIDEO);
        } else {
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    @Override
    public void openAck(int cmd) {
        // Door-open result. A failure enables the unlock button again through OPEN_FAIL.
        if (cmd == SUCCESS) {
            mHandler.sendEmptyMessage(OPEN_SUCCESS);
        } else {
            mHandler.sendEmptyMessage(OPEN_FAIL);
        }
    }

    @Override
    public void wanLoginoutAck() {

    }

    /**
     * 接听应答（对讲SDK提供的方法）
     */
    @Override
    public void answerAck(int cmd) {
        // Only a successful ack starts the talking state. A failure leaves the ringing layout as
        // it is and shows the network error.
        if (cmd == SUCCESS) {
            mHandler.sendEmptyMessage(ANSWER_SUCCESS);
        } else {
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    @Override
    public void hangupReasonAck(String result) {

    }

    @Override
    public void houseChangeAck(byte[] phoneNo) {

    }

    /*收到对讲设备的挂断事件回调*/
    @Override
    public void rcvHangUp(int result) {
        // 挂断
        Iface.callback(5,"挂断");
        // mHangUpFlag is not set on this path, so onDestroy will still run hangup() and send
        // terminateCall.
        finish();
    }

    @Override
    public void rcvHookNotify(String notify) {

    }

    @Override
    public void leaveWordAck(int result) {

    }

    @Override
    public void deviceHookSuccess() {

    }

    @Override
    public void transferCall(String result) {
    }

    @Override
    public void reconnectAck(int result) {
        Log.i(TAG, "reconnectAck:" + result);
        // After a successful reconnect the video fragment is resumed to restart the picture.
        if (SUCCESS == result) {
            mHandler.sendEmptyMessage(RECONNECT);
        } else {
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    @Override
    public void networkErr(int errCode) {
        Log.i(TAG, "networkErr:" + errCode);
        // The error code is only logged. Every network error leads to the same message.
        mHandler.sendEmptyMessage(NET_ERROR);
    }

    @Override
    public void networkBadAck() {
        mHandler.sendEmptyMessage(NET_BAD);
    }

    @Override
    public void videoStopAck() {
        mHandler.sendEmptyMessage(VIDEO_CLOSE);
    }

    @Override
    public void monitorSuccess(int cmd, boolean isSound, boolean isMicro) {
    }

    @Override
    public void netStateAck() {
        mHandler.sendEmptyMessage(NET_STATE);
    }

    @Override
    public void rcvFirstVideo() {

    }

    @Override
    public void playFirstVideo() {

    }

    @Override
    public void appCallSuccess(int result) {

    }

    @Override
    public void cameraOffline() {

    }

    /**
     * Created during field initialisation on the main thread, so its messages run on the main
     * looper. This is where the SDK callbacks, which may arrive on other threads, are allowed to
     * touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case OPEN_VIDEO:
                    // 视频已打开
                    isVideoOn = true;
                    // A successful video open hides the no-Wi-Fi notice.
                    mTvNoWifi.setVisibility(View.GONE);
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_video_open);
                    // isVideoOn is set first, so the next onVideoChange press asks the SDK to
                    // close video.
                    onVideoStatusChange();
                    Iface.callback(4,"视频已开启");
                    break;
                case CLOSE_VIDEO:
                    // 视频已关闭
                    isVideoOn = false;
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_video_close);
                    Iface.callback(9,"视频已关闭");
                    // Switches the UI off after reporting code 9. isVideoOn was already cleared
                    // above, so the next press asks the SDK to open video.
                    onVideoStatusChange();
                    break;
                case OPEN_SUCCESS:
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_talk_unlock_success);
                    Iface.callback(7,"开锁成功，5秒后自动关闭对讲");
                    break;
                case OPEN_FAIL:
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.unlock_failed);
                    // Lets the user try to unlock again after a failure.
                    unlock.setEnabled(true);
                    break;
                case ANSWER_SUCCESS:
                    // The only path into the talking state.
                    startTalking();
                    break;
                case RECONNECT:
                    // Restarts the fragment's display after the SDK reconnects. Nothing else is
                    // reset.
                    videoCallFragment.onResume();
                    break;
                case NET_ERROR:
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_net_error);
                    Iface.callback(6,"网络不给力");
                    break;
                case NET_BAD:
                    // Bad-network warnings are suppressed when video is off and the user has not
                    // answered.
                    if (enableVideo || isTalk) {
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_net_bad);
                        Iface.callback(6,"当前网络质量不佳");
                    }
                    break;
                case VIDEO_CLOSE:
                    // Only reported while the UI still shows video as enabled. The video flags are
                    // not changed here.
                    if (enableVideo) {
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_video_stop);
                        Iface.callback(9,"当前网络质量不佳，视频已停止");
                    }
                    break;
                default:
                    break;
            }

        }
    };

}
