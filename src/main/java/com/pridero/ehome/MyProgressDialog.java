/*
 * Builds a title-less dialog that holds a spinner and a message in one vertically centred row, and
 * ties cancelling the dialog to cancelling the task passed in. setMsg can replace the message text
 * while the dialog is showing.
 */
package com.pridero.ehome;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridero.ehome.utils.MyUtils;

/**
 * Spinner with a message, shown while a MyAsyncTask runs; cancelling the dialog cancels the task.
 */
public class MyProgressDialog extends Dialog {
	private TextView text;

	public MyProgressDialog(Context context, final MyAsyncTask task) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp converted to pixels for this screen; it pads all four sides of the row and also
		// separates the text from the spinner.
		int pad = MyUtils.dip2px(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		text = new TextView(context);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	public void setMsg(String msg) {
		text.setText(msg);
	}
}
