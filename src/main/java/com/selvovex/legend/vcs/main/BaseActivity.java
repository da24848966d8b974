/*
 * Base class for screens that show KProgressHUD overlays. It keeps two independent HUDs. hud
 * carries status messages through showMsg, updateMsg, scheduleDismiss and hideMsg. progressHUD
 * shows determinate progress through generateProgress and stopDialog. hud is set to null after
 * every dismissal, so a null hud means no message is held. The delayed Handler tasks re-check the
 * field when they run. onStop clears the message HUD before the activity stops.
 */
package com.selvovex.legend.vcs.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.selvovex.legend.R;

public class BaseActivity extends AppCompatActivity {
    public static final String TAG = BaseActivity.class.getName();
    /**
     * Current status HUD, or null when none is held. Subclasses call the message methods and never
     * touch it directly.
     */
    KProgressHUD hud;
    /**
     * Progress HUD for firmware updates. It is package-visible so BleConnectActivity can push
     * progress values into it, and null when stopped.
     */
    KProgressHUD progressHUD;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a black-backed spinner that stays up until hideMsg, a scheduled dismissal or onStop.
     */
    public void showMsg(Context context, String msg) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(getResources().getColor(R.color.col_black))
                .setLabel(msg);
        hud.show();
    }

    /**
     * Only relabels. Without a HUD it does nothing.
     */
    public void updateMsg(String msg) {
        if (hud != null) {
            hud.setLabel(msg);
        }
    }

    /**
     * The dismissal is scheduled before show. This works because hud is already assigned and
     * scheduleDismiss only reads the field.
     */
    public void showMsg(Context context, String msg, boolean autoHide) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(msg);
        if (autoHide)
            scheduleDismiss();
        hud.show();
    }

    /**
     * Does nothing when hud is null, so the else branch only runs when a HUD exists but is not
     * showing. A showing HUD is relabelled, then dismissed and cleared 1000 ms later.
     */
    public void updateMsg(String msg, Context context) {
        if (hud == null) {
            return;
        }
        if (hud.isShowing()) {
            if (hud != null) {
                hud.setLabel(msg);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hud != null) {
                        hud.dismiss();
                        hud = null;
                    }
                }
            }, 1000);
        } else {
            showMsg(context, msg, true);
        }
    }

    /**
     * Same as the two-argument form, but the caller picks the delay in milliseconds.
     */
    public void updateMsg(String msg, Context context, int dismissTime) {
        if (hud == null) {
            return;
        }
        if (hud.isShowing()) {
            if (hud != null) {
                hud.setLabel(msg);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hud != null) {
                        hud.dismiss();
                        hud = null;
                    }
                }
            }, dismissTime);
        } else {
            showMsg(context, msg, true);
        }
    }

    /**
     * The task reads hud 2000 ms later rather than capturing it, so whichever HUD is current at
     * that moment is the one dismissed.
     */
    public void scheduleDismiss() {
        if (hud == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hud != null) {
                    hud.dismiss();
                    hud = null;
                }
            }
        }, 2000);
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop so no message overlay outlives the visible screen.
        hideMsg();
        super.onStop();
    }

    public void hideMsg() {
        if (hud == null) {
            return;
        }
        hud.dismiss();
        hud = null;
    }

    /**
     * Keeps the screen awake for the update; BleConnectActivity clears that flag when the
     * bootloader disconnects. The pie runs from 0 to 100 and cannot be cancelled.
     */
    void generateProgress() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressHUD = new KProgressHUD(BaseActivity.this);
        progressHUD.setStyle(KProgressHUD.Style.PIE_DETERMINATE)
                .setCancellable(false)
                .setMaxProgress(100)
                .setLabel(getApplicationContext().getString(R.string.update_inprogress));
        progressHUD.setProgress(0);
        progressHUD.show();
    }

    /**
     * Also nulls the field, which BleConnectActivity's progress observer checks before each
     * update. The keep-screen-on flag is left as it is.
     */
    void stopDialog() {
        if (progressHUD != null) {
            progressHUD.dismiss();
        }
        progressHUD = null;
    }
}
