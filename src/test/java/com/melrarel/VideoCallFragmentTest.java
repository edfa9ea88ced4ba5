/*
 * Checks that VideoCallFragment gives its video window to the core from LinphoneManager.getLc()
 * while it is resumed and its surface exists, and takes it back on pause or surface loss. It also
 * checks that a tap on the video view reaches the click listener once.
 */
package com.melrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.fragment.app.FragmentActivity;

import com.melrarel.core.LinphoneCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoCallFragmentTest {
    /**
     * This is a field because the listener lambda cannot change a local variable, and only fields
     * can be counted from it.
     */
    private int clicks;

    @Test
    public void windowFollowsResumeAndPauseAndTouchesClick() {
        // setup() takes the activity to resumed, so commitNow brings the added fragment straight
        // to resumed as well, and its window is already set on the next line.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        VideoCallFragment fragment = new VideoCallFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        LinphoneCore core = LinphoneManager.getLc();
        assertSame(fragment.androidVideoWindowImpl, core.getVideoWindow());
        controller.pause();
        assertNull(core.getVideoWindow());
        controller.resume();
        assertSame(fragment.androidVideoWindowImpl, core.getVideoWindow());

        SurfaceHolder holder = fragment.mVideoView.getHolder();
        // The view itself is skipped, and each other callback is checked. If no other callback is
        // registered, the loop asserts nothing.
        for (SurfaceHolder.Callback surface : shadowOf(fragment.mVideoView).getFakeSurfaceHolder().getCallbacks()) {
            if (surface == fragment.mVideoView) {
                continue; // the GL view's own callback: no GL here
            }
            // Destroy comes before create, so each pass ends with the window restored and the next
            // callback starts from the same state.
            surface.surfaceDestroyed(holder);
            assertNull(core.getVideoWindow());
            surface.surfaceCreated(holder);
            assertSame(fragment.androidVideoWindowImpl, core.getVideoWindow());
        }

        fragment.setOnSurfaceViewClickListener(() -> clicks++);
        // A down and an up at the same point make one tap. The count of 1 shows that the pair
        // gives one click, not one click per event.
        fragment.mVideoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        fragment.mVideoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(1, clicks);
    }
}
