/*
 * Stand-in for the uni-app host's JS callback (io.dcloud.feature.uniapp.bridge.UniJSCallback).
 * The host is not served by any registry; this holds only what the plug-in uses.
 */
package io.dcloud.feature.uniapp.bridge;

/** The JS function passed with a call: invoke answers once, invokeAndKeepAlive may answer again. */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
