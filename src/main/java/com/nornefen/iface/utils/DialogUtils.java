/*
 * Shows timed tip dialogs built from inflated layouts. Each call creates an AlertDialog, shows it
 * in an AsyncTask's onPreExecute and waits in the background until the given seconds have passed.
 * It then dismisses the dialog on the UI thread. Resource-id overloads resolve the string and
 * delegate, defaulting to one second for showMsgCenter and two for the TwoSec and intercom
 * variants. Only intercom dialogs are stored in the static field, so only they can be closed early
 * by dismissDialog or by the next intercom call.
 */
package com.nornefen.iface.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.nornefen.iface.R;

public class DialogUtils {
	public static final String TAG = "DialogUtils";
	
	/**
	 * Holds only the latest intercom dialog; showMsgCenter uses a local of the same name instead.
	 */
	private static AlertDialog dialog;

	public static void showMsgCenter(Context context, String msg) {
		showMsgCenter(context, msg, 1);
	}

	public static void showMsgCenter(Context context, int msg_res) {
		showMsgCenter(context, msg_res, 1);
	}
	
	public static void showMsgCenterTwoSec(Context context, int msg_res){
		showMsgCenter(context, msg_res, 2);
	}
	
	public static void showMsgCenterTwoSec(Context context, String msg){
		showMsgCenter(context, msg, 2);
	}

	public static void showMsgCenter(Context context, int msg_res, int sec) {
		String msg = context.getResources().getString(msg_res);
		showMsgCenter(context, msg, sec);
	}
	
	public static void showIntercomMsgCenter(Context context, int msg_res) {
		showIntercomMsgCenter(context, msg_res, 2);
	}
	
	public static void showIntercomMsgCenter(Context context, int msg_res, int sec) {
		String msg = context.getResources().getString(msg_res);
		showIntercomMsgCenter(context, msg, sec);
	}
	
	public static void showMsgCenter(Context context, String msg, final int showSec) {
		View view = View.inflate(context, R.layout.ui_dialog_1, null);
		TextView tv = view.findViewById(R.id.dialogTips);
		tv.setText(msg);
		final AlertDialog dialog = (new AlertDialog.Builder(context)).create();
		
		new AsyncTask<Void, Void, Void>() {
			long startShowTime = -1;
			
			// onPreExecute runs on the thread that called execute. The content view is set after
			// show so that the AlertDialog's own layout, installed on first show, does not replace
			// it.
			protected void onPreExecute() {
				dialog.show();
				dialog.setContentView(view);
				startShowTime = System.currentTimeMillis();
			}

			@Override
			protected Void doInBackground(Void... params) {
				while(true){
					// Example: with showSec 2 the loop ends once 2000 ms have passed since
					// onPreExecute stamped startShowTime.
					long sec = System.currentTimeMillis() - startShowTime;
					if(sec >= showSec * 1000){
						break;
					}else {
						continue;
					}
				}
				return null;
			}
			
			// Runs on the UI thread after the wait. The isShowing check skips a dialog that has
			// already been closed.
			protected void onPostExecute(Void result) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}.execute();
	}
	
	public static void dismissDialog(){
		// Closes the latest intercom dialog if it is still on screen.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**智能对讲专用dialog
	 */
	public static void showIntercomMsgCenter(final Context context, String msg, final int showSec) {
		View view = View.inflate(context, R.layout.ui_intercom_dialog, null);
		TextView tv = view.findViewById(R.id.dialogTips);
		tv.setText(msg);
		
		// An intercom tip still showing is closed first, so a new one replaces it instead of
		// stacking on top.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		final AlertDialog dialog = (new AlertDialog.Builder(context, R.style.DialogStyle)).create();
		// Stored before the task starts so dismissDialog can reach it while it is displayed.
		DialogUtils.dialog = dialog;
		
		new AsyncTask<Void, Void, Void>() {
			long startShowTime = -1;
			
			protected void onPreExecute() {
				dialog.show();
				dialog.setContentView(view);
				startShowTime = System.currentTimeMillis();
			}

			@Override
			protected Void doInBackground(Void... params) {
				while(true){
					long sec = System.currentTimeMillis() - startShowTime;
					if(sec >= showSec * 1000){
						break;
					}else {
						continue;
					}
				}
				return null;
			}
			
			protected void onPostExecute(Void result) {
				// Closes only this task's dialog, not one opened later.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}.execute();
	}
	
	/**
	 * Returns the dialog unshown, and the caller shows and dismisses it. Outside touches do not
	 * cancel it, but it stays cancelable otherwise.
	 */
	public static ProgressDialog getLoadingProgressDialog(Context context){
		ProgressDialog progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("加载中...");
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}
	
	
	public static void createDialog(Context context, int resid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(resid);
		// Both buttons have empty handlers, so either one just closes the dialog.
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create().show();
		builder.setCancelable(true);
	}
}
