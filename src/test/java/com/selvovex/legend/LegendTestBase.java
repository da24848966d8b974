package com.selvovex.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.selvovex.legend.ble.BleCommandManager;
import com.selvovex.legend.stubs.HeaterDevice;
import com.selvovex.legend.stubs.WebApiServer;
import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.vcs.main.BleConnectActivity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android does, with the web API and, where a test makes one, the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class LegendTestBase {
    protected static WebApiServer server;
    protected HeaterDevice device;

    @Before
    public void startStandIns() throws IOException {
        if (server == null) server = new WebApiServer(0, new File("src/test/resources/firmware"));
        Constants.API.apiRootURL = server.apiRoot();
        Constants.currentUser = null;
        Constants.isFromSettings = false;
        // a new process: no command left waiting from an earlier test
        BleCommandManager.INSTANCE.clearQueue();
        BleCommandManager.INSTANCE.moveToNextCommand();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The app's screens leave as when its process ends, then the device is switched off. */
    @After
    public void stopAppAndDevice() {
        for (ActivityController<? extends Activity> screen : screens.values()) {
            Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop();
            if (state != Lifecycle.State.DESTROYED) screen.destroy();
        }
        if (device != null) device.stop();
        server.releaseDownloads();
    }

    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The launcher activity of the manifest, started as Android starts it. */
    protected Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main);
    }

    /**
     * The activity that from started, checked to be of class expected and started in turn; from
     * goes to the background as on Android, and away when it finished or the task was cleared.
     */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no activity started from " + from.getClass().getSimpleName());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = screens.get(from);
        if (previous != null) previous.pause();
        T next = start(expected, intent);
        if (previous != null) {
            previous.stop();
            if (from.isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) previous.destroy();
        }
        return next;
    }

    protected <T extends Activity> T buildActivity(Class<T> activity) {
        return start(activity, null);
    }

    /** From the start screen, as a user who skips logging in, to a press of Connect. */
    protected BleConnectActivity connectScreen() throws Exception {
        Activity start = launch();
        click(start, "Skip");
        BleConnectActivity connect = next(start, BleConnectActivity.class);
        click(connect, "Connect");
        return connect;
    }

    /** Connected to a new device stand-in, on the screen that follows the connect screen. */
    protected <T extends Activity> T connectTo(Class<T> screen) throws Exception {
        device = new HeaterDevice("00:11:22:33:44:55", "Legend");
        return waitForNext(connectScreen(), screen);
    }

    /** Moves a SeekBar as a finger does. */
    protected static void drag(Activity activity, int id, int progress) {
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, activity.findViewById(id), "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
    }

    /** Lets time pass for the app until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses the button (or view) that shows this text. */
    protected static void click(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                return;
            }
        }
        fail("no button " + text);
    }

    protected static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** Whether a dialog on screen (the progress HUD) shows this label. */
    protected static boolean hudShows(String label) {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .flatMap(dialog -> views(dialog.getWindow().getDecorView()).stream())
                .anyMatch(v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()));
    }

    /** Waits for the next activity that from starts, and starts it. */
    protected <T extends Activity> T waitForNext(Activity from, Class<T> expected) {
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
