package com.nornefen.iface.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nornefen.iface.R;
import com.nornefen.iface.example.UniHost;

import org.robolectric.shadows.ShadowDialog;

/** What the screen tests share: the host that opens a screen, and a look at what it shows. */
abstract class OpenedScreen<A extends Activity> {
    final UniHost host = new UniHost(false);
    A screen;

    View view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Idles the main looper so work the click posted has run before the caller asserts.
     */
    void click(int id) {
        view(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    UniHost.Answer last() {
        return host.lastAnswer();
    }

    /**
     * Works only for dialogs with a dialogTips view; any other latest dialog gives a
     * NullPointerException.
     */
    static String lastDialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTips)).getText().toString();
    }
}
