/*
 * Shows toasts through one static Toast that is created on first use and then reused. A new
 * message therefore replaces the text of the toast on screen instead of queuing another. show uses
 * the short duration, while showLong and the gravity overload use the long one.
 */
package com.nornefen.iface.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
	private static Toast toast;

	public static void show(Context context, String str) {
		if (toast == null) {
			// The static toast keeps the application context, not the caller's activity.
			toast = Toast.makeText(context.getApplicationContext(), str, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			// Reusing the toast keeps its first gravity; each call sets its own duration.
			toast.setText(str);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}
	/**
	 * Same as the string version, but takes a string resource id, which makeText and setText
	 * resolve themselves.
	 */
	public static void show(Context context, int str) {
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), str, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(str);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	public static void showLong(Context context, String str) {
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), str, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(str);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}

	/**
	 * Unlike the other show overloads, this one uses the long duration, and its gravity applies
	 * only when this call creates the toast.
	 */
	public static void show(Context context, String str, int gravity) {
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), str, Toast.LENGTH_LONG);
			toast.setGravity(gravity, 0, 0);

		} else {
			toast.setText(str);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();

	}
}
