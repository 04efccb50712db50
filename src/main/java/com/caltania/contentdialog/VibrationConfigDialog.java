/*
 * Lets the user pick a gamepad vibration mode and intensity, preselected from a GamepadHandler. On
 * confirm the values are applied to the handler and, if preferences are given, saved as the mode's
 * enum name and the intensity fraction. A test button applies the chosen values for a short time,
 * vibrates for 600 ms and schedules a restore of the previous values 700 ms later. pendingRestore
 * holds that scheduled restore, so a repeated test or a confirm can settle it first.
 */
package com.caltania.contentdialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.Spinner;

import com.aijiku.winns.R;
import com.caltania.winhandler.GamepadHandler;

public class VibrationConfigDialog extends ContentDialog {
    public VibrationConfigDialog(Context context, GamepadHandler gamepadHandler, SharedPreferences preferences) {
        super(context, R.layout.vibration_config_dialog);
        setIcon(R.drawable.icon_gamepad);
        setTitle(R.string.vibration_settings);

        Spinner sVibrationMode = findViewById(R.id.SVibrationMode);
        Spinner sVibrationIntensity = findViewById(R.id.SVibrationIntensity);
        Button btTestVibration = findViewById(R.id.BTTestVibration);
        int[] intensityValues = context.getResources().getIntArray(R.array.vibration_intensity_values);

        GamepadHandler.VibrationMode currentMode = gamepadHandler.getVibrationMode();
        float currentIntensity = gamepadHandler.getVibrationIntensity();

        // Spinner positions are used as VibrationMode ordinals in both directions, here and
        // through values() when reading, so the spinner entries must stay in enum order.
        sVibrationMode.setSelection(currentMode.ordinal());
        int currentIntensityPercent = Math.round(currentIntensity * 100);
        sVibrationIntensity.setSelection(findClosestIndex(intensityValues, currentIntensityPercent));

        // A one-slot array lets the lambdas replace the pending restore; it is non-null only while
        // a restore is scheduled and has not yet run.
        final Runnable[] pendingRestore = new Runnable[1];
        if (btTestVibration != null) {
            btTestVibration.setOnClickListener(v -> {
                int modeIdx = sVibrationMode.getSelectedItemPosition();
                GamepadHandler.VibrationMode testMode = GamepadHandler.VibrationMode.values()[modeIdx];
                int intIdx = Math.max(0, Math.min(sVibrationIntensity.getSelectedItemPosition(), intensityValues.length - 1));
                float testIntensity = intensityValues[intIdx] / 100.0f;

                // A second tap before the earlier restore has run cancels that restore and runs it
                // now. This way prevMode and prevIntensity capture the user's real settings rather
                // than the previous test's values.
                if (pendingRestore[0] != null) {
                    btTestVibration.removeCallbacks(pendingRestore[0]);
                    pendingRestore[0].run();
                }
                GamepadHandler.VibrationMode prevMode = gamepadHandler.getVibrationMode();
                float prevIntensity = gamepadHandler.getVibrationIntensity();

                gamepadHandler.setVibrationMode(testMode);
                gamepadHandler.setVibrationIntensity(testIntensity);
                gamepadHandler.testVibrate(600);

                // Restore the previous settings once the test vibration is over
                pendingRestore[0] = () -> {
                    pendingRestore[0] = null;
                    gamepadHandler.setVibrationMode(prevMode);
                    gamepadHandler.setVibrationIntensity(prevIntensity);
                };
                // The 700 ms delay leaves 100 ms after the 600 ms test vibration before the old
                // settings come back.
                btTestVibration.postDelayed(pendingRestore[0], 700);
            });
        }

        sVibrationMode.requestFocus();

        setOnConfirmCallback(() -> {
            // Dropping a pending restore on confirm keeps it from overwriting the newly chosen
            // settings with the pre-test ones shortly afterwards.
            if (btTestVibration != null && pendingRestore[0] != null) {
                btTestVibration.removeCallbacks(pendingRestore[0]);
                pendingRestore[0] = null;
            }
            int modeIdx = sVibrationMode.getSelectedItemPosition();
            GamepadHandler.VibrationMode selectedMode = GamepadHandler.VibrationMode.values()[modeIdx];
            int intIdx = Math.max(0, Math.min(sVibrationIntensity.getSelectedItemPosition(), intensityValues.length - 1));
            float selectedIntensity = intensityValues[intIdx] / 100.0f;

            gamepadHandler.setVibrationMode(selectedMode);
            gamepadHandler.setVibrationIntensity(selectedIntensity);

            if (preferences != null) {
                preferences.edit()
                        .putString("vibration_mode", selectedMode.name())
                        .putFloat("vibration_intensity", selectedIntensity)
                        .apply();
            }
        });
    }

    /**
     * Uses the same nearest-value search: the first index with the smallest absolute difference,
     * or 0 for a null or empty array. Target 80 against {50, 100} gives differences of 30 and 20,
     * so index 1 is returned.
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
