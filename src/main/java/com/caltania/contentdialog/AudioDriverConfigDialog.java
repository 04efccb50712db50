/*
 * Shows a dialog with spinners for an audio driver's performance mode, volume and latency,
 * preselected from a KeyValueSet and returned as a new KeyValueSet on confirm. Volume is stored as
 * a fraction but chosen from a percent list in resources, and latency is chosen from a millisecond
 * list; a stored value that matches no entry selects the nearest one.
 */
package com.caltania.contentdialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Spinner;

import com.aijiku.winns.R;
import com.caltania.core.KeyValueSet;

public class AudioDriverConfigDialog extends ContentDialog {
    public interface OnConfirmCallback {
        void onConfirm(KeyValueSet config);
    }

    /**
     * Stores config in the anchor view's tag: the set is built from the tag here, and on confirm
     * the new set's string form replaces the tag.
     */
    public AudioDriverConfigDialog(View anchor) {
        this(anchor.getContext(), new KeyValueSet(anchor.getTag()), config -> {
            anchor.setTag(config.toString());
        });
    }

    public AudioDriverConfigDialog(Context context, KeyValueSet config, OnConfirmCallback onConfirmCallback) {
        super(context, R.layout.audio_driver_config_dialog);
        setIcon(R.drawable.icon_audio_settings);
        setTitle(R.string.audio);

        Spinner sPerformanceMode = findViewById(R.id.SPerformanceMode);
        Spinner sVolume = findViewById(R.id.SVolume);
        Spinner sLatencyMillis = findViewById(R.id.SLatencyMillis);

        Resources res = context.getResources();
        final int[] volumeValues = res.getIntArray(R.array.audio_volume_values);
        final int[] latencyValues = res.getIntArray(R.array.audio_latency_values);

        KeyValueSet currentConfig = config != null ? config : new KeyValueSet();
        sPerformanceMode.setSelection(currentConfig.getInt("performanceMode", 0));

        // Converts the stored fraction to a percent for matching, so 0.75 becomes 75; a missing
        // volume defaults to 1.0, which is 100.
        int currentVolumePercent = Math.round(currentConfig.getFloat("volume", 1.0f) * 100);
        sVolume.setSelection(findClosestIndex(volumeValues, currentVolumePercent));

        int currentLatency = currentConfig.getInt("latencyMillis", 100);
        sLatencyMillis.setSelection(findClosestIndex(latencyValues, currentLatency));

        sPerformanceMode.requestFocus();

        setOnConfirmCallback(() -> {
            KeyValueSet newConfig = new KeyValueSet();
            newConfig.put("performanceMode", sPerformanceMode.getSelectedItemPosition());
            // Clamps the spinner position into the value array so a spinner with more entries than
            // the array cannot index past its end; a chosen 75 is stored as 0.75.
            int volIdx = Math.max(0, Math.min(sVolume.getSelectedItemPosition(), volumeValues.length - 1));
            newConfig.put("volume", volumeValues[volIdx] / 100.0f);
            int latIdx = Math.max(0, Math.min(sLatencyMillis.getSelectedItemPosition(), latencyValues.length - 1));
            newConfig.put("latencyMillis", latencyValues[latIdx]);
            if (onConfirmCallback != null) onConfirmCallback.onConfirm(newConfig);
        });
    }

    /**
     * Scans linearly and keeps the first index with the smallest absolute difference, since only a
     * strictly smaller difference replaces it; with values {50, 100} and target 75 both
     * differences are 25, so 0 is returned. A null or empty array gives 0.
     */
    private static int findClosestIndex(int[] values, int target) {
        if (values == null || values.length == 0) return 0;
        int bestIdx = 0;
        int bestDiff = Integer.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            int diff = Math.abs(values[i] - target);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestIdx = i;
            }
        }
        return bestIdx;
    }
}
