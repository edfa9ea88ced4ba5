/*
 * Stand-in for the video renderer's core (com.melrarel.core.LinphoneCore), which no registry serves.
 * It draws nothing: it keeps the window that video would be drawn into.
 */
package com.melrarel.core;

public class LinphoneCore {
    private Object videoWindow;

    /** Attaches the window to draw video into; null detaches it. */
    public void setVideoWindow(Object window) {
        videoWindow = window;
    }

    public Object getVideoWindow() {
        return videoWindow;
    }
}
