package com.nornefen.iface.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.nornefen.iface.AppProxy;
import com.nornefen.iface.Iface;
import com.telvozo.cloud.intercom.manager.IntercomManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Plays the uni-app host's part, under Robolectric: starts the plug-in through AppProxy, gives Iface
 * a page whose activity results it hands on, calls the @UniJSMethod methods by name as the JS bridge
 * does, records every answer to JS, and opens the activities that the plug-in starts.
 */
public class UniHost {
    /** One answer that reached JS: through a call's callback, or as a global event. */
    public static class Answer {
        /**
         * The JS method that answered; null for a global event, which no call made.
         */
        public final String method;
        /**
         * "invoke", "invokeAndKeepAlive", or "global " followed by the event name.
         */
        public final String via;
        public final JSONObject data;

        Answer(String method, String via, Object data) {
            this.method = method;
            this.via = via;
            // Every answer must be a JSONObject; anything else fails here with ClassCastException.
            this.data = (JSONObject) data;
        }

        public int code() {
            // A missing code reads as 0.
            return data.getIntValue("code");
        }

        @Override
        public String toString() {
            // Ordered, so each printed line shows method, via and data in that order.
            JSONObject line = new JSONObject(true);
            line.put("method", method);
            line.put("via", via);
            line.put("data", data);
            return line.toJSONString();
        }
    }

    /** The page of the uni-app: its activity results go to the module, as the host's page does. */
    public static class PageActivity extends FragmentActivity {
        Iface module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // module is set right after setup(); a result arriving before that would throw
            // NullPointerException.
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final PageActivity page;
    public final Iface iface = new Iface();
    public final List<Answer> answers = new ArrayList<>();
    /** The activities that the plug-in started and the host opened, in order. */
    public final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final boolean print;

    public UniHost(boolean print) {
        this.print = print;
        // Must run before onCreate, which registers this host's listener; clearing afterwards
        // would drop it too.
        forgetListenersOfEarlierTests();
        new AppProxy().onCreate(app);
        page = Robolectric.buildActivity(PageActivity.class).setup().get();
        page.module = iface;
        // Global events are recorded with a null method.
        iface.mUniSDKInstance = new AbsSDKInstance(page) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                answer(new Answer(null, "global " + eventName, params));
            }
        };
    }

    /**
     * A host starts in a new process, where the intercom SDK has no listeners yet; Robolectric keeps
     * static state from one test to the next, so the listeners of earlier tests go.
     */
    private static void forgetListenersOfEarlierTests() {
        try {
            // A static field, so get(null) reads it without an instance.
            Field listeners = IntercomManager.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(Answer answer) {
        answers.add(answer);
        if (print) {
            System.out.println(answer);
        }
    }

    public Answer lastAnswer() {
        // Throws IndexOutOfBoundsException when nothing has answered yet.
        return answers.get(answers.size() - 1);
    }

    /** Calls the module's JS method of that name with options, as the JS bridge does. */
    public void call(final String method, JSONObject options) throws Exception {
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                answer(new Answer(method, "invoke", data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answer(new Answer(method, "invokeAndKeepAlive", data));
            }
        };
        // getMethods sees only public methods. The first one of that name with @UniJSMethod is
        // called; it must take (options, callback) or invoke throws. What it throws comes out
        // wrapped in InvocationTargetException.
        for (Method m : Iface.class.getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                m.invoke(iface, options, callback);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Runs the main looper and, as Android would, opens each activity of the app that was started;
     * the result of one started for result goes back to the page once it has finished. A system
     * screen (the permission request) is left to the test, which answers it.
     */
    public void runLooper() {
        ShadowActivity pageShadow = shadowOf(page);
        while (true) {
            // Idle first, so work posted by the last call or the last opened activity has started
            // its activities.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                return;
            }
            // An intent without a component, such as a system screen, is taken off the queue but
            // not opened.
            if (intent.getComponent() == null) {
                continue;
            }
            // Only the page starts activities for result; the call screen is started from the app.
            ShadowActivity.IntentForResult forResult = pageShadow.peekNextStartedActivityForResult();
            // filterEquals ignores extras. The for-result entry is taken only when it is this
            // intent, so a later one stays for its own activity.
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                pageShadow.getNextStartedActivityForResult();
            } else {
                forResult = null;
            }
            if (print) {
                System.out.println("{\"opened\":\"" + intent.getComponent().getShortClassName() + "\"}");
            }
            ActivityController<? extends Activity> controller = open(intent);
            opened.add(controller);
            Activity activity = controller.get();
            // Only a screen that finished during setup() has a result to give; otherwise the test
            // hands the result over itself.
            if (forResult != null && activity.isFinishing()) {
                pageShadow.receiveResult(forResult.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes it through create, start and resume, so it may finish or start more
            // activities before returning.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
