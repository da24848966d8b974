package com.selvovex.legend;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selvovex.legend.stubs.HeaterDevice;

import org.junit.Test;

/**
 * The app's start, not a test: Robolectric plays Android, the stand-ins run, and what the first
 * screen shows is printed. Run it with the README's start command.
 */
public class Launch extends LegendTestBase {

    @Test
    public void start() throws Exception {
        device = new HeaterDevice("00:11:22:33:44:55", "Legend");
        Activity first = launch();
        System.out.println("== " + first.getClass().getSimpleName() + ": " + first.getTitle());
        for (View view : views(first.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
        }
    }
}
