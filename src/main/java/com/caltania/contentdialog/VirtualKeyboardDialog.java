/*
 * Shows a floating text-entry panel near the top of the screen that forwards keys and typed text
 * to an XServer's keyboard. Fixed buttons send single X keycodes, and the text field's contents go
 * out through sendText, optionally followed by Enter after a delay that grows with the text
 * length. One button closes the panel and hands focus and the soft keyboard to the touchpad view
 * instead. Each time the panel is shown, it styles its content, focuses the text field and opens
 * the soft keyboard on it.
 */
package com.caltania.contentdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.aijiku.winns.R;
import com.caltania.core.AppUtils;
import com.caltania.core.UnitUtils;
import com.caltania.winns.ui.LegacyWindowStyler;
import com.caltania.winns.ui.WinNsLegacyTheme;
import com.caltania.xserver.Keyboard;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;

public class VirtualKeyboardDialog extends Dialog {

    public VirtualKeyboardDialog(Activity activity, XServer xServer, View touchpadView) {
        super(WinNsLegacyTheme.wrap(activity), R.style.ContentDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.virtual_keyboard_dialog);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams params = window.getAttributes();
            // Places the window 4 dp from the top, at most 760 dp wide while keeping a 24 dp
            // margin; on a screen 400 dp wide the width becomes 376 dp.
            params.y = (int) UnitUtils.dpToPx(4);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            params.width = Math.min((int) UnitUtils.dpToPx(760), screenWidth - (int) UnitUtils.dpToPx(24));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            // ALWAYS_VISIBLE keeps the soft keyboard up while the panel is shown, and
            // ADJUST_NOTHING keeps the window from being resized or moved when the keyboard
            // appears.
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        EditText etInput = findViewById(R.id.ETInput);
        Keyboard keyboard = xServer.keyboard;

        findViewById(R.id.BTEsc).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_ESC));
        findViewById(R.id.BTTab).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_TAB));
        findViewById(R.id.BTTilde).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_GRAVE));
        findViewById(R.id.BTSpace).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_SPACE));
        findViewById(R.id.BTBackspace).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_BKSP));
        findViewById(R.id.BTEnter).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_ENTER));
        findViewById(R.id.BTUp).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_UP));
        findViewById(R.id.BTDown).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_DOWN));
        findViewById(R.id.BTLeft).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_LEFT));
        findViewById(R.id.BTRight).setOnClickListener(v -> keyboard.sendKey(XKeycode.KEY_RIGHT));

        // Clear only empties the field; nothing is sent to the X server.
        findViewById(R.id.BTClear).setOnClickListener(v -> etInput.setText(""));
        findViewById(R.id.BTClose).setOnClickListener(v -> dismiss());

        // Dismisses first, then focuses the touchpad and opens the soft keyboard on it; with a
        // null touchpadView the button only closes the panel.
        findViewById(R.id.BTDirectKeyboard).setOnClickListener(v -> {
            dismiss();
            if (touchpadView != null) {
                touchpadView.requestFocus();
                AppUtils.showKeyboard(touchpadView);
            }
        });

        Button btSendAndEnter = findViewById(R.id.BTSendAndEnter);
        btSendAndEnter.setOnClickListener(v -> {
            String text = etInput.getText().toString();
            // Empty text sends a bare Enter. Otherwise the text is sent and Enter is scheduled
            // after length × 40 + 20 ms, so 5 characters wait 220 ms. The field is cleared at once
            // because the text has already been handed to sendText.
            if (!text.isEmpty()) {
                keyboard.sendText(text);
                // Send Enter only after the typed text has been delivered
                AppUtils.runDelayed(() -> keyboard.sendKey(XKeycode.KEY_ENTER), text.length() * 40L + 20);
                etInput.setText("");
            } else {
                keyboard.sendKey(XKeycode.KEY_ENTER);
            }
        });

        Button btSend = findViewById(R.id.BTSend);
        // Send never adds Enter and does nothing when the field is empty.
        btSend.setOnClickListener(v -> {
            String text = etInput.getText().toString();
            if (!text.isEmpty()) {
                keyboard.sendText(text);
                etInput.setText("");
            }
        });

        // Handles the IME's Send and Done actions and IME_NULL, which Android reports for the
        // Enter key, with the same logic as Send and Enter. Returning true consumes the action,
        // while other actions return false and keep their default handling.
        etInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_NULL) {
                String text = etInput.getText().toString();
                if (!text.isEmpty()) {
                    keyboard.sendText(text);
                    AppUtils.runDelayed(() -> keyboard.sendKey(XKeycode.KEY_ENTER), text.length() * 40L + 20);
                    etInput.setText("");
                } else {
                    keyboard.sendKey(XKeycode.KEY_ENTER);
                }
                return true;
            }
            return false;
        });

        // Runs on every show, so the field regains focus and the soft keyboard reopens each time
        // the panel appears.
        setOnShowListener(dialog -> {
            LegacyWindowStyler.prepare(findViewById(android.R.id.content));
            etInput.requestFocus();
            AppUtils.showKeyboard(etInput);
        });
    }
}
