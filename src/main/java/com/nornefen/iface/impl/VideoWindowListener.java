/*
 * Ties the video renderer's surface lifecycle to the Linphone core. A ready surface becomes both
 * the core's video window and the fragment's mVideoView. A destroyed surface clears the core's
 * window. Each callback fetches the core afresh and skips it when there is none.
 */
package com.nornefen.iface.impl;

import android.graphics.PixelFormat;
import android.view.SurfaceView;

import com.melrarel.LinphoneManager;
import com.melrarel.VideoCallFragment;
import com.melrarel.core.LinphoneCore;
import com.melrarel.mediastream.video.AndroidVideoWindowImpl;

public class VideoWindowListener implements AndroidVideoWindowImpl.VideoWindowListener {

    private VideoCallFragment fragment;

    public VideoWindowListener(VideoCallFragment videoCallFragment) {
        this.fragment = videoCallFragment;
    }

    @Override
    public void onVideoRenderingSurfaceReady(
            AndroidVideoWindowImpl vw, SurfaceView surface) {
        LinphoneCore linphoneCore = LinphoneManager.getLc();
        if (null != linphoneCore) {
            linphoneCore.setVideoWindow(vw);
        }
        // The fragment gets the surface even when no core exists yet.
        fragment.mVideoView = surface;

        // The transparent pixel format makes pixels of the surface that are not drawn see-through.
        fragment.mVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    public void onVideoRenderingSurfaceDestroyed(
            AndroidVideoWindowImpl vw) {
        LinphoneCore linphoneCore = LinphoneManager.getLc();
        if (null != linphoneCore) {
            // Clearing the window keeps the core from rendering into a surface that has already
            // been destroyed.
            linphoneCore.setVideoWindow(null);
        }
    }

}
