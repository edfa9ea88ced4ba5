/*
 * Plays short sounds through one MediaPlayer held in a static field. getInstance creates the
 * singleton and, on its first call, the player with logging completion and error listeners. Every
 * start call stops and resets that same player before loading new data, so a new sound cuts off
 * the current one. release frees the player and drops the singleton, so getInstance must be called
 * again to get a working player.
 */
package com.nornefen.iface.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer {

    private static MediaPlayer.OnCompletionListener mCompletionListener;
    private static MediaPlayer.OnErrorListener mErrorListener;
    private static AudioPlayer mInstance;
    private static MediaPlayer mMediaPlayer;
    private long mLastClock = 0;

    private AudioPlayer() {

    }

    /**
     * Synchronized so that two threads cannot both see a null instance and each build a player.
     */
    public static final synchronized AudioPlayer getInstance() {
        if (AudioPlayer.mInstance == null) {
            mInstance = new AudioPlayer();
            init();
        }
        return AudioPlayer.mInstance;
    }

    private static void init() {


        mCompletionListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("audioplayer", "MediaPlayer onCompletion");
            }
        };



        mErrorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                Log.d("audioplayer", "MediaPlayer mp arg1=" + arg1 + "; arg2="
                        + arg2);
                // The player is reset inside the error callback, so the shared static player can
                // be used again.
                mp.reset();
                // Returning false marks the error as unhandled, so MediaPlayer goes on to call the
                // completion listener too.
                return false;
            }
        };

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);

    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void stop() {
        // Stops only while playing, and swallows any exception so callers never see one.
        if (AudioPlayer.mMediaPlayer.isPlaying()) {
            try {
                AudioPlayer.mMediaPlayer.stop();
            } catch (Exception e) {
            }

        }

    }

    public void release() {
        // After release getInstance creates a new singleton and player.
        stop();
        mMediaPlayer.release();
        mInstance = null;
    }

    public void start(Context context, int resid, int stream_type) {
        // Declared outside the try so the finally block can close it whether or not playback
        // starts.
        AssetFileDescriptor fileDescriptor = null;
        try {
            // The result is an offset and length inside the package, hence the three-value
            // setDataSource below. It is null for a compressed resource, and then nothing plays
            // and nothing is logged.
            fileDescriptor = context.getResources()
                    .openRawResourceFd(resid);

            if (fileDescriptor != null) {
                try {
                    // stop can throw in states such as idle or error, so it is caught on its own
                    // and reset still runs.
                    mMediaPlayer.stop();
                } catch (Exception e) {
                    Log.e("audioplayer", "stop " + e.toString());
                }
                // reset returns the player to idle, the state setDataSource requires.
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(stream_type);
                mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                        fileDescriptor.getStartOffset(),
                        fileDescriptor.getLength());
                // prepare is synchronous, so the calling thread blocks until the sound is loaded.
                mMediaPlayer.prepare();
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();

            }
        } catch (Exception e) {
            Log.e("audioplayer", e.toString());
        } finally {
            if (fileDescriptor != null) {
                try {
                    // MediaPlayer permits closing the descriptor once setDataSource has returned,
                    // so the sound keeps playing after this.
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void start(Context context, String path, int stream_type,
                      boolean looping) {
        // A null path returns before the player is touched, so any sound already playing
        // continues.
        if (path == null) {
            return;
        }

        try {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                Log.e("audioplayer", "stop " + e.toString());
            }
            // Uri.parse accepts any string, so a bad path only fails later in setDataSource or
            // prepare and lands in the ringtone fallback.
            Uri uri = Uri.parse(path);
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(stream_type);
            mMediaPlayer.setDataSource(context, uri);
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(looping);
            mMediaPlayer.start();

        } catch (Exception e) {
            Log.e("audioplayer", e.toString());
            // fall back to the default ringtone
            Uri defaultUri = RingtoneManager.getValidRingtoneUri(context);

            try {
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(stream_type);
                mMediaPlayer.setDataSource(context, defaultUri);
                mMediaPlayer.prepare();
                mMediaPlayer.setLooping(looping);
                mMediaPlayer.start();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
