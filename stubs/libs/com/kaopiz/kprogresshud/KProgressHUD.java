/*
 * Stand-in for the KProgressHUD library (no build of it is served): a dialog with a spinner or a
 * progress bar and a label, with just the members the app calls.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a plain platform Dialog holding a ProgressBar and a white label in place of the library's
 * HUD, and PIE_DETERMINATE draws a horizontal bar rather than the library's pie.
 */
public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE, PIE_DETERMINATE }

    private final Context context;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView labelView;
    private Style style = Style.SPIN_INDETERMINATE;
    private boolean cancellable = true;
    private float dimAmount = 0;
    private int backgroundColor = Color.DKGRAY;
    private int maxProgress = 100;
    private int progress = 0;
    private String label;

    public KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    /**
     * The scale is ignored here, whereas the library changes the spinner's animation speed by it.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public KProgressHUD setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        if (labelView != null) labelView.setText(label);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        return this;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) progressBar.setProgress(progress);
    }

    public KProgressHUD show() {
        if (isShowing()) return this;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(backgroundColor);
        if (style == Style.PIE_DETERMINATE) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
        } else {
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
        }
        layout.addView(progressBar);
        labelView = new TextView(context);
        labelView.setTextColor(Color.WHITE);
        labelView.setText(label);
        layout.addView(labelView);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancellable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(dimAmount);
        }
        dialog.show();
        return this;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
