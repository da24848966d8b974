/*
 * Application subclass that sets up process-wide services before any screen runs. It publishes
 * itself as a static instance, opens the Paper store and initialises the BLE controller. It also
 * restores a saved login and the device names into Constants. It creates one Volley request queue
 * on demand and offers toasts and a main-thread Handler.
 */
package com.selvovex.legend.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selvovex.legend.ble.BleController;
import com.selvovex.legend.model.UserInfo;

import io.paperdb.Paper;

public class AppController extends Application {
    private static AppController instance;
    private RequestQueue requestQueue;
    public final Handler mainUiThread = new Handler(Looper.getMainLooper());

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
        // Paper must be initialised before any of the Paper.book() reads below.
        Paper.init(this);
        BleController.INSTANCE.init();
        // A stored login and the device names outlive a restart
        String token = Paper.book().read("token", "");
        // With no stored token, currentUser is left as it was.
        if (!TextUtils.isEmpty(token)) {
            UserInfo user = new UserInfo();
            user.token = token;
            user.name = Paper.book().read("user_nicename", "");
            user.email = Paper.book().read("user_email", "");
            user.displayName = Paper.book().read("user_display_name", "");
            Constants.currentUser = user;
        }
        // The current DevNames value serves as the default when nothing has been stored yet.
        Constants.DevNames = Paper.book().read("device_names", Constants.DevNames);
    }

    public void createToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public RequestQueue getRequestQueue() {
        // The queue is created on first use, with the application context, so it holds no
        // activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }
}
