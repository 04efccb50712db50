/*
 * Downloads over HTTP on a background thread, either as UTF-8 text handed to a callback or into a
 * file behind a progress dialog. Each public download creates a single-thread executor, submits
 * one task and shuts the executor down, so its thread ends once the task finishes. Exceptions
 * inside a task are caught and reported as null or false. In the file variant, an AtomicBoolean
 * links the dialog's cancel action to the copy loop.
 */
package com.caltania.core;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HttpUtils {
    private static void downloadAsync(final String url, final Callback<String> onDownloadComplete) {
        try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
            // Only status 200 yields content. Any other status reports null.
            if (connection.getResponseCode() == 200) {
                byte[] result;
                try (InputStream inStream = connection.getInputStream()) {
                    result = StreamUtils.copyToByteArray(inStream);
                }
                // The callback runs on the executor thread, not the UI thread.
                onDownloadComplete.call(new String(result, StandardCharsets.UTF_8));
            }
            else onDownloadComplete.call(null);
        }
        catch (Exception e) {
            onDownloadComplete.call(null);
        }
    }

    public static void download(String url, Callback<String> onDownloadComplete) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> downloadAsync(url, onDownloadComplete));
        // shutdown lets the submitted task finish while accepting no further tasks.
        executor.shutdown();
    }

    private static void downloadAsync(String url, File dstFile, AtomicBoolean interruptFlag, Callback<Integer> onPublishProgress, Callback<Boolean> onDownloadComplete) {
        try {
            interruptFlag.set(false);

            HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
            if (connection.getResponseCode() == 200) {
                int totalSize = 0;
                // getContentLength returns -1 when the length is unknown, and then no progress is
                // reported.
                int contentLength = connection.getContentLength();
                try (InputStream inStream = new BufferedInputStream(connection.getInputStream(), 64 * 1024);
                     OutputStream outStream = new FileOutputStream(dstFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = inStream.read(buffer)) != -1) {
                        // The flag is checked after each read and before the write, so a cancel
                        // drops the chunk just read.
                        if (interruptFlag.get()) break;
                        totalSize += bytesRead;

                        if (onPublishProgress != null && contentLength > 0) {
                            // For example, 512 KiB received of 2 MiB gives 25. A call is made for
                            // each read, so repeated values are common.
                            int progress = (int)((float)totalSize / contentLength * 100);
                            onPublishProgress.call(progress);
                        }

                        outStream.write(buffer, 0, bytesRead);
                    }
                }

                // A cancelled download reports false even though the stream closed normally.
                onDownloadComplete.call(!interruptFlag.get());
            }
            else onDownloadComplete.call(false);
        }
        catch (Exception e) {
            onDownloadComplete.call(false);
        }
    }

    public static void download(Activity activity, String url, File dstFile, Callback<Boolean> onDownloadComplete) {
        DownloadProgressDialog dialog = new DownloadProgressDialog(activity);
        AtomicBoolean interruptFlag = new AtomicBoolean();
        // The dialog's cancel action sets the shared flag that the copy loop polls.
        dialog.show(() -> interruptFlag.set(true));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> downloadAsync(url, dstFile, interruptFlag,
            (progress) -> activity.runOnUiThread(() -> dialog.setProgress(progress)),
            (success) -> {
                // A partial or cancelled file is deleted on the worker thread before the UI is
                // notified.
                if (!success && dstFile.isFile()) dstFile.delete();
                // The dialog is closed and the caller notified on the UI thread, after the last
                // progress update has been queued.
                activity.runOnUiThread(() -> {
                    dialog.close();
                    onDownloadComplete.call(success);
                });
            })
        );
        executor.shutdown();
    }
}
