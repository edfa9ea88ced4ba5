/*
 * Forwards each touch-down on a view to the fragment's surface-click listener. The listener is
 * read from the fragment on every event, so one set later is still picked up.
 */
package com.nornefen.iface.impl;

import android.view.MotionEvent;
import android.view.View;

import com.melrarel.VideoCallFragment;

public class OnTouchListener implements View.OnTouchListener {
    private VideoCallFragment fragment;

    public OnTouchListener(VideoCallFragment videoCallFragment) {
        this.fragment = videoCallFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (null != fragment.mOnSurfaceViewClickListener) {
                fragment.mOnSurfaceViewClickListener.onSurfaceViewClick();
            }

        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
