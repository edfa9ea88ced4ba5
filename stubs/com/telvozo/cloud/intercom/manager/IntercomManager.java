/*
 * Stand-in for the intercom cloud SDK (com.telvozo.cloud.intercom.manager.IntercomManager), which no
 * registry serves and which talks to a cloud server and a door unit. This plain stand-in plays both:
 * it keeps the listeners, accepts a call or monitor request with non-empty parameters, and answers
 * each request that a handler in the plug-in waits for, later and on the main thread, to every
 * listener, as the real one does after the call returns. It renders, records and saves nothing.
 */
package com.telvozo.cloud.intercom.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.IntercomListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntercomManager {
    /** Result code of a request the unit carried out. */
    private static final int SUCCESS = 1;
    /** Hook status: nobody has picked up the monitored unit. */
    private static final String NO_ONE_PICK_UP = "0";

    private static final List<IntercomListener> listeners = new CopyOnWriteArrayList<>();

    private interface Answer {
        void to(IntercomListener listener);
    }

    /** The unit's answer reaches every listener registered when it arrives, on the main thread. */
    private static void answer(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IntercomListener listener : listeners) {
                    answer.to(listener);
                }
            }
        });
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** The real SDK logs in to the cloud here; this stand-in has nothing to set up. */
    public static void initIntercom(Context context) {
    }

    public static void addListener(IntercomListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IntercomListener listener) {
        listeners.remove(listener);
    }

    /** Calls the door unit that callParam names, for the resident at phone. */
    public static boolean startCall(String callParam, String phone) {
        if (isEmpty(callParam) || isEmpty(phone)) {
            return false;
        }
        final EventInfo eventInfo = new EventInfo();
        eventInfo.deviceName = callParam;
        answer(new Answer() {
            public void to(IntercomListener listener) {
                listener.deviceCallSuccess(eventInfo);
            }
        });
        return true;
    }

    /** Watches the door unit that monitorParam names, for the resident at phone. */
    public static boolean startMonitor(String monitorParam, String phone) {
        if (isEmpty(monitorParam) || isEmpty(phone)) {
            return false;
        }
        answer(new Answer() {
            public void to(IntercomListener listener) {
                listener.monitorSuccess(SUCCESS, true, true);
            }
        });
        return true;
    }

    public static void openVideoCall() {
    }

    public static void openAudioCall() {
    }

    public static void answerCall() {
        answer(new Answer() {
            public void to(IntercomListener listener) {
                listener.answerAck(SUCCESS);
            }
        });
    }

    public static void openDoor() {
        answer(new Answer() {
            public void to(IntercomListener listener) {
                listener.openAck(SUCCESS);
            }
        });
    }

    public static void videoChange(final boolean on) {
        answer(new Answer() {
            public void to(IntercomListener listener) {
                if (on) {
                    listener.openVideoAck(SUCCESS);
                } else {
                    listener.closeVideoAck(SUCCESS);
                }
            }
        });
    }

    /** The unit would save its current frame at path; this stand-in has no video to save. */
    public static void snapShot(String path) {
    }

    public static void terminateCall() {
    }

    public static void terminateCall(int reason) {
    }

    /** Returns 0 once the reconnect is under way; its outcome comes as reconnectAck. */
    public static int reconnectIntercom() {
        answer(new Answer() {
            public void to(IntercomListener listener) {
                listener.reconnectAck(SUCCESS);
            }
        });
        return 0;
    }

    public static String getMonitorHookStatus() {
        return NO_ONE_PICK_UP;
    }
}
