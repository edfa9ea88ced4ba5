/*
 * Builds the video view for a call fragment: it inflates its own layout, makes the surface
 * translucent and draws it above the window, then wraps it in an AndroidVideoWindowImpl with a
 * window listener and a touch listener.
 */
package com.nornefen.iface.activity;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrarel.VideoCallFragment;
import com.melrarel.mediastream.video.AndroidVideoWindowImpl;
import com.nornefen.iface.R;
import com.nornefen.iface.impl.OnTouchListener;
import com.nornefen.iface.impl.VideoWindowListener;

public class VideoCallFragments extends VideoCallFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_fragment, container, false);
        mVideoView = view.findViewById(R.id.videoSurface);
        ((GLSurfaceView) mVideoView).setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // The translucent format and on-top Z order let the video surface show over the views
        // around it.
        mVideoView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mVideoView.setZOrderOnTop(true);

        androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView);
        androidVideoWindowImpl.setListener(new VideoWindowListener(this));
        androidVideoWindowImpl.init();

        // Touch events go to an OnTouchListener that is given this fragment.
        mVideoView.setOnTouchListener(new OnTouchListener(this));

        return view;

    }
}
