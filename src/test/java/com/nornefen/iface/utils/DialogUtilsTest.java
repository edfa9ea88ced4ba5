/*
 * Checks the dialog and toast helpers on a set-up plain Activity: plain messages close after their
 * display time, a new intercom dialog replaces the one showing, the loading and confirm dialogs
 * are built as expected, and toasts reuse one Toast. Dialog text is read from the dialogTips view.
 */
package com.nornefen.iface.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.nornefen.iface.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String tips(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialogTips)).getText().toString();
    }

    /** The dialogs count real seconds on a background thread. */
    private static void waitUntilClosed(Dialog dialog) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, so it gives up after about ten seconds; running
        // the main looper each round lets a dismissal posted from the counting thread take effect.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void messagesShowForTheirTimeAndOneIntercomDialogAtATime() throws Exception {
        DialogUtils.showMsgCenter(activity, R.string.unlocking);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("正在开锁…", tips(message));

        DialogUtils.showIntercomMsgCenter(activity, R.string.unlock_failed);
        Dialog intercom = ShadowDialog.getLatestDialog();
        assertEquals("开锁失败", tips(intercom));
        // The second intercom dialog hides the first; given 30, it outlasts the plain message,
        // which closes first.
        DialogUtils.showIntercomMsgCenter(activity, "新消息", 30);
        Dialog newer = ShadowDialog.getLatestDialog();
        assertFalse(intercom.isShowing());
        assertTrue(newer.isShowing());

        waitUntilClosed(message);
        assertFalse(message.isShowing());
        assertTrue(newer.isShowing());
        // The current intercom dialog can also be closed by hand.
        DialogUtils.dismissDialog();
        assertFalse(newer.isShowing());
    }

    @Test
    public void loadingAndConfirmDialogs() {
        ProgressDialog loading = DialogUtils.getLoadingProgressDialog(activity);
        loading.show();
        // The loading dialog stays open on a touch outside it.
        assertFalse(shadowOf(loading).isCancelableOnTouchOutside());

        // A string resource becomes the alert's title, with confirm and cancel buttons.
        DialogUtils.createDialog(activity, R.string.snapimage_max);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("每次通话最多抓拍5张", shadowOf(confirm).getTitle().toString());
        assertEquals("确定", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void toastsShareOneToast() {
        ToastUtils.show(activity, "第一条");
        Toast toast = ShadowToast.getLatestToast();
        ToastUtils.show(activity, R.string.unlocking);
        ToastUtils.showLong(activity, "第三条");
        // All three calls, whatever their length or text source, reuse the first Toast, which
        // shows the last text.
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals("第三条", ShadowToast.getTextOfLatestToast());
    }
}
