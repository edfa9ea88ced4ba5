/*
 * Stand-in for the video renderer's window (com.melrarel.mediastream.video.AndroidVideoWindowImpl),
 * which no registry serves. It renders nothing: it tells its listener when the surface that video
 * would be drawn on is created and destroyed.
 */
package com.melrarel.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {
    private final SurfaceView surface;
    private VideoWindowListener listener;

    private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (listener != null) {
                listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, surface);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (listener != null) {
                listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        }
    };

    public AndroidVideoWindowImpl(SurfaceView surface) {
        this.surface = surface;
    }

    public void setListener(VideoWindowListener listener) {
        this.listener = listener;
    }

    public void init() {
        surface.getHolder().addCallback(holderCallback);
    }

    public void release() {
        surface.getHolder().removeCallback(holderCallback);
    }

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }
}
