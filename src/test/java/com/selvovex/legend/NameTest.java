/*
 * Walks the naming flow: after connecting, the register screen shows the advertised name, the name
 * screen offers it for editing and passes on to the slider screen, and an AppController restart
 * must rebuild Constants.DevNames, the current user and the saved name. Two short tests check the
 * name screen alone: an empty name gets a toast and no next screen, and with empty name rows a
 * name can be given twice.
 */
package com.selvovex.legend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.selvovex.legend.model.UserInfo;
import com.selvovex.legend.utils.AppController;
import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.vcs.main.NameActivity;
import com.selvovex.legend.vcs.main.RegisterActivity;
import com.selvovex.legend.vcs.main.SliderActivity;

import io.paperdb.Paper;

import org.junit.Test;

public class NameTest extends LegendTestBase {

    @Test
    public void registersAndNamesTheDeviceAndKeepsTheName() throws Exception {
        // Each row starts with one empty entry; after naming, the assertions below expect row 0 to
        // hold the advertised name and row 1 the user's name, each after that empty entry.
        Constants.DevNames = new String[][]{{""}, {""}};
        Constants.currentUser = new UserInfo();
        Constants.currentUser.token = "t1";
        // The token also goes into Paper's default book, since the restart below must bring back a
        // currentUser with token t1 after currentUser is set to null.
        Paper.book().write("token", "t1");
        RegisterActivity register = connectTo(RegisterActivity.class);
        assertEquals("Legend", text(register, R.id.txt_device_name));

        click(register, "Continue");
        NameActivity name = next(register, NameActivity.class);
        assertEquals("Legend", text(name, R.id.txt_edit));
        type(name, R.id.txt_edit, "Living room");
        click(name, "Continue");
        next(name, SliderActivity.class);
        assertEquals("Living room", text(buildActivity(NameActivity.class), R.id.txt_edit));

        // the app started again
        Constants.DevNames = new String[][]{{""}, {""}};
        Constants.currentUser = null;
        AppController.getInstance().onCreate();
        assertArrayEquals(new String[]{"", "Legend"}, Constants.DevNames[0]);
        assertArrayEquals(new String[]{"", "Living room"}, Constants.DevNames[1]);
        assertEquals("t1", Constants.currentUser.token);
        assertEquals("Living room", text(buildActivity(NameActivity.class), R.id.txt_edit));
    }

    @Test
    public void anEmptyNameIsRefused() {
        NameActivity name = buildActivity(NameActivity.class);
        type(name, R.id.txt_edit, "");
        click(name, "Continue");
        waitForToast("Please enter device name.");
        assertNull(shadowOf(name).getNextStartedActivity());
    }

    @Test
    public void aDeviceWithoutANameCanBeNamedTwice() {
        Constants.DevNames = new String[][]{{""}, {""}};
        for (String given : new String[]{"Porch", "Garden"}) {
            NameActivity name = buildActivity(NameActivity.class);
            type(name, R.id.txt_edit, given);
            click(name, "Continue");
            assertNotNull(shadowOf(name).getNextStartedActivity());
        }
    }
}
