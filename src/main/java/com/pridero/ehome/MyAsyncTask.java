/*
 * Base class for background tasks that show a busy indicator while they run, then call doOk or
 * doError on the UI thread depending on the Boolean result. The constructor chosen decides the
 * indicator: a message gives a modal MyProgressDialog, a ProgressBar is shown as indeterminate,
 * and neither shows nothing. Subclasses override doInBackground and the two result hooks.
 * onPreExecute shows the indicator, and onPostExecute or onCancelled hides it.
 */
package com.pridero.ehome;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.pridero.ehome.proto.Log;

public class MyAsyncTask extends AsyncTask<String, Integer, Boolean> {
    private Context context = null;
    private String msg = null;
    private ProgressBar bar = null;
    /**
     * Shared by all instances and replaced by each showProgress, so it holds only the most recent
     * dialog. Dismissal goes through ownDialog instead.
     */
    private static MyProgressDialog dialog = null;
    /**
     * The dialog this task showed, so it dismisses its own dialog and no other.
     */
    private MyProgressDialog ownDialog = null;

    public MyAsyncTask(Activity c) {
        context = c;
    }

    public MyAsyncTask(Activity c, ProgressBar b) {
        context = c;
        bar = b;
    }

    public MyAsyncTask(Context c, String m) {
        context = c;
        msg = m;
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        // Without an override the result is false, so onPostExecute calls doError.
        return false;
    }

    @Override
    protected void onPreExecute() {
        if (msg != null) {
            showProgress(context, msg);
        } else if (bar != null) {
            bar.setIndeterminate(true);
            bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean s) {
        cancelProgress();
        if (s.equals(true)) {
            doOk();
        } else {
            doError();
        }
    }

    /**
     * get() on a cancelled task throws, so the catch only logs the exception class before the
     * indicator is hidden.
     */
    @Override
    protected void onCancelled() {
        try {
            Log.v("wait task thread stoped.");
            get();
        } catch (Exception e) {
            Log.v("task thread exception: " + e.getClass().getName());
        }
        cancelProgress();
    }

    private void showProgress(Context c, String m) {
        dialog = new MyProgressDialog(c, this);
        ownDialog = dialog;
        dialog.setMsg(m);
        dialog.setCancelable(false);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
    }

    protected void cancelProgress() {
        if (msg != null) {
            if (ownDialog != null && ownDialog.isShowing()) {
                ownDialog.dismiss();
            }
        } else if (bar != null) {
            bar.setVisibility(View.INVISIBLE);
        }
    }

    protected void doOk() {
    }

    protected void doError() {
    }
}
