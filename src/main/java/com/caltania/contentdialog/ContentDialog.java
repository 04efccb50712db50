/*
 * Plain stand-in for the engine's legacy content dialog: a themed dialog with an icon, a title,
 * the given layout in its frame, and cancel/confirm buttons that run their callbacks and close it.
 */
package com.caltania.contentdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.aijiku.winns.R;
import com.caltania.winns.ui.LegacyWindowStyler;
import com.caltania.winns.ui.WinNsLegacyTheme;

public class ContentDialog extends Dialog {
    private Runnable onConfirmCallback;
    private Runnable onCancelCallback;

    public ContentDialog(Context context, int layoutResId) {
        super(WinNsLegacyTheme.wrap(context), R.style.ContentDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(getContext()).inflate(R.layout.content_dialog, null);
        ViewGroup frame = content.findViewById(R.id.FrameLayout);
        LayoutInflater.from(getContext()).inflate(layoutResId, frame, true);
        content.findViewById(R.id.BTConfirm).setOnClickListener(v -> {
            if (onConfirmCallback != null) onConfirmCallback.run();
            dismiss();
        });
        content.findViewById(R.id.BTCancel).setOnClickListener(v -> {
            if (onCancelCallback != null) onCancelCallback.run();
            dismiss();
        });
        setContentView(content);
        setOnShowListener(dialog -> {
            LegacyWindowStyler.prepare(content);
            LegacyWindowStyler.fitContent(this, content);
        });
    }

    public void setIcon(int iconResId) {
        ImageView icon = findViewById(R.id.IVIcon);
        icon.setImageResource(iconResId);
        icon.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int titleResId) {
        ((TextView) findViewById(R.id.TVTitle)).setText(titleResId);
    }

    public void setOnConfirmCallback(Runnable onConfirmCallback) {
        this.onConfirmCallback = onConfirmCallback;
    }

    public void setOnCancelCallback(Runnable onCancelCallback) {
        this.onCancelCallback = onCancelCallback;
    }
}
