/*
 * Plain stand-in for the engine's download progress dialog: a plain progress dialog with a
 * cancel button.
 */
package com.caltania.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * setProgress and close do nothing before show, because both fields stay null until it runs.
 */
public class DownloadProgressDialog {
    private final Activity activity;
    private AlertDialog dialog;
    private ProgressBar progressBar;

    public DownloadProgressDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(Runnable onCancel) {
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 0 to 100 makes setProgress take a percentage.
        progressBar.setMax(100);
        // Back presses and outside taps cannot dismiss it, so the cancel button, which runs
        // onCancel, is the only way out.
        dialog = new AlertDialog.Builder(activity)
            .setTitle("正在下载")
            .setView(progressBar)
            .setCancelable(false)
            .setNegativeButton("取消", (d, which) -> onCancel.run())
            .show();
    }

    public void setProgress(int progress) {
        if (progressBar != null) progressBar.setProgress(progress);
    }

    public void close() {
        if (dialog != null) dialog.dismiss();
    }
}
