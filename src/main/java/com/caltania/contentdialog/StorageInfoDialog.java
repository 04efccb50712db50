/*
 * Shows a container's disk usage: its Wine drive_c folder, the combined size of its own cache
 * folder and the app's cache directory, and their total as a percentage of internal storage. Three
 * asynchronous size walks report byte counts into shared atomic counters, and every report goes
 * through one throttling callback that either refreshes the views now or schedules a refresh. The
 * cancel button is relabeled to clear both caches, reset the container's desktopTheme extra and
 * save the container.
 */
package com.caltania.contentdialog;

import android.app.Activity;
import android.widget.TextView;

import com.aijiku.winns.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.caltania.container.Container;
import com.caltania.core.Callback;
import com.caltania.core.FileUtils;
import com.caltania.core.StringUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class StorageInfoDialog extends ContentDialog {
    public StorageInfoDialog(Activity activity, Container container) {
        super(activity, R.layout.container_storage_info_dialog);
        setTitle(R.string.storage_info);
        setIcon(R.drawable.icon_info);

        // The counters are atomic because the size callbacks and updateUI can read and write them
        // from different threads.
        AtomicLong driveCSize = new AtomicLong();
        driveCSize.set(0);
        AtomicLong cacheSize = new AtomicLong();
        cacheSize.set(0);
        AtomicLong totalSize = new AtomicLong();
        totalSize.set(0);

        TextView tvDriveCSize = findViewById(R.id.TVDriveCSize);
        TextView tvCacheSize = findViewById(R.id.TVCacheSize);
        TextView tvTotalSize = findViewById(R.id.TVTotalSize);
        TextView tvUsedSpace = findViewById(R.id.TVUsedSpace);
        CircularProgressIndicator circularProgressIndicator = findViewById(R.id.CircularProgressIndicator);

        long internalStorageSize = FileUtils.getInternalStorageSize();

        Runnable updateUI = () -> {
            tvDriveCSize.setText(StringUtils.formatBytes(driveCSize.get()));
            tvCacheSize.setText(StringUtils.formatBytes(cacheSize.get()));
            tvTotalSize.setText(StringUtils.formatBytes(totalSize.get()));
            // Computes the percentage of internal storage that the container uses and truncates
            // it; 1.5 GB out of 64 GB gives 2.34, which is shown as 2%.
            int progress = (int)((double) totalSize.get() / (double) internalStorageSize * 100.0);
            tvUsedSpace.setText(progress + "%");
            circularProgressIndicator.setProgress(progress, true);
        };

        File rootDir = container.getRootDir();
        File driveCDir = new File(rootDir, ".wine/drive_c");
        File containerCacheDir = new File(rootDir, ".cache");
        File globalCacheDir = activity.getCacheDir();

        AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());
        // Throttle UI refreshes to at most one every 30 ms
        Callback<Long> onAddSize = (size) -> {
            totalSize.addAndGet(size);
            long currTime = System.currentTimeMillis();
            // If more than 30 ms have passed, the views refresh on the UI thread. Otherwise any
            // queued refresh is replaced by one 30 ms later, so the last reports of a burst are
            // still shown; lastTime moves only on the immediate path.
            int millis = (int)(currTime - lastTime.get());
            if (millis > 30) {
                activity.runOnUiThread(updateUI);
                lastTime.set(currTime);
            }
            else {
                tvTotalSize.removeCallbacks(updateUI);
                tvTotalSize.postDelayed(updateUI, 30);
            }
        };

        // Each walk adds to its category counter and then to the total, and both cache walks add
        // to the same cacheSize counter.
        FileUtils.getSizeAsync(driveCDir, (size) -> {
            driveCSize.addAndGet(size);
            onAddSize.call(size);
        });

        FileUtils.getSizeAsync(containerCacheDir, (size) -> {
            cacheSize.addAndGet(size);
            onAddSize.call(size);
        });

        FileUtils.getSizeAsync(globalCacheDir, (size) -> {
            cacheSize.addAndGet(size);
            onAddSize.call(size);
        });

        TextView btCancel = findViewById(R.id.BTCancel);
        btCancel.setText(R.string.clear_cache);
        // The cache is cleared in the cancel callback because the cancel button now carries the
        // clear-cache label.
        setOnCancelCallback(() -> {
            FileUtils.clear(containerCacheDir);
            FileUtils.clear(globalCacheDir);
            container.putExtra("desktopTheme", null);
            container.saveData();
        });
    }
}
