/*
 * Hosts the video surface inflated from a layout, wraps it in a video window with a window
 * listener and a touch handler, and ties that window to the call core across the fragment
 * lifecycle. onCreateView builds the window. onResume resumes the GL surface and hands the window
 * to the core. onPause detaches the window from the core and pauses the surface. onDestroy drops
 * the touch handler and releases the window.
 */
package com.melrarel;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvozo.cloud.intercom.R;
import com.melrarel.core.LinphoneCore;
import com.melrarel.mediastream.video.AndroidVideoWindowImpl;

import com.nornefen.iface.impl.OnTouchListener;
import com.nornefen.iface.impl.VideoWindowListener;

public class VideoCallFragment extends Fragment
{
	public static final String      TAG = "VideoCallFragment";
	public SurfaceView              mVideoView;
	public OnSurfaceViewClickListener mOnSurfaceViewClickListener;
	public AndroidVideoWindowImpl androidVideoWindowImpl;

	/**
	 * Keeps the video surface behind and puts the preview on top as a media overlay, so the
	 * preview draws over the video.
	 */
	private void fixZOrder(SurfaceView video, SurfaceView preview)
	{
		video.setZOrderOnTop(false);
		preview.setZOrderOnTop(true);
		preview.setZOrderMediaOverlay(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.video,parent,false);
		mVideoView = view.findViewById(R.id.videoSurface);

		androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView);
		androidVideoWindowImpl.setListener(new VideoWindowListener(this));
		androidVideoWindowImpl.init();

		mVideoView.setOnTouchListener(new OnTouchListener(this));

		return view;
	}

	@Override
	public void onDestroy()
	{
		if (mVideoView != null)
		{
			// The touch handler was built with this fragment, so clearing it drops that link
			// before the view reference is nulled.
			mVideoView.setOnTouchListener(null);
			mVideoView = null;
		}
		if(androidVideoWindowImpl != null)
		{
			androidVideoWindowImpl.release();
			androidVideoWindowImpl = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		if (androidVideoWindowImpl != null)
		{
			// Locking on the window serializes this detach with the attach in onResume and with
			// any other code that locks the same window.
			synchronized (androidVideoWindowImpl)
			{
				LinphoneCore lc = LinphoneManager.getLc();
				if (lc != null)
				{
					// The window is unbound from the core before the surface is paused below.
					lc.setVideoWindow(null);
				}
			}
		}

		if(mVideoView != null)
		{
			((GLSurfaceView)mVideoView).onPause();
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		// super.onResume() runs first here and onPause calls super last, so the surface and core
		// binding sit inside the parent's resumed span.
		super.onResume();

		if(mVideoView != null)
		{
			((GLSurfaceView)mVideoView).onResume();
		}

		if (androidVideoWindowImpl != null)
		{
			synchronized (androidVideoWindowImpl)
			{
				LinphoneCore lc = LinphoneManager.getLc();
				if (lc != null)
				{
					lc.setVideoWindow(androidVideoWindowImpl);
				}
			}
		}
	}

	public void setOnSurfaceViewClickListener(OnSurfaceViewClickListener listener)
	{
		mOnSurfaceViewClickListener = listener;
	}

	public interface OnSurfaceViewClickListener
	{
		void onSurfaceViewClick();
	}
}
