/*
 * Robolectric tests that drive the sign-up, login and password-reset screens through their buttons
 * with LegendTestBase's helpers. They check toasts, the next screen started, Constants.currentUser
 * and the token stored with Paper. Tests that need an account sign up a distinct name first,
 * because a second sign-up of a taken name fails.
 */
package com.selvovex.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.vcs.auth.ForgotPassActivity;
import com.selvovex.legend.vcs.auth.LogInActivity;
import com.selvovex.legend.vcs.auth.SignupActivity;
import com.selvovex.legend.vcs.main.BleConnectActivity;

import io.paperdb.Paper;

import org.junit.Test;

public class AccountTest extends LegendTestBase {

    /**
     * Starts at the launch screen, taps Register and fills in the sign-up form. It returns without
     * waiting, so each caller decides whether to expect success or failure.
     */
    private SignupActivity submitSignup(String name, String email) throws Exception {
        Activity start = launch();
        click(start, "Register");
        SignupActivity signup = next(start, SignupActivity.class);
        type(signup, R.id.txt_name, name);
        type(signup, R.id.txt_email, email);
        type(signup, R.id.txt_password, "secret1");
        click(signup, "Sign up");
        return signup;
    }

    /**
     * Waits for the success toast before asking for the next activity, because the login screen is
     * started only after the server answers.
     */
    private LogInActivity signUp(String name, String email) throws Exception {
        SignupActivity signup = submitSignup(name, email);
        waitForToast("Account created successfully");
        return next(signup, LogInActivity.class);
    }

    @Test
    public void signsUpThenLogsIn() throws Exception {
        LogInActivity login = signUp("ann", "ann@example.com");
        type(login, R.id.txt_email, "ann@example.com");
        type(login, R.id.txt_password, "secret1");
        click(login, "Log in");

        // currentUser is set only once the server accepts the login, so the test polls for it
        // instead of reading it at once.
        waitFor("login", () -> Constants.currentUser != null);
        next(login, BleConnectActivity.class);
        assertEquals("ann@example.com", Constants.currentUser.email);
        // The token saved with Paper must match the one in memory, so AppController can restore
        // the login after a restart.
        assertEquals(Constants.currentUser.token, Paper.book().read("token"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInFromSettingsGoesBackThere() throws Exception {
        LogInActivity login = signUp("fay", "fay@example.com");
        // Set after sign-up, as SettingActivity.opLogin does. Login should then close back to its
        // caller instead of opening the connect screen.
        Constants.isFromSettings = true;
        // The name goes in the email field, and the displayName assertion shows the server accepts
        // it for login.
        type(login, R.id.txt_email, "fay");
        type(login, R.id.txt_password, "secret1");
        click(login, "Log in");

        waitFor("login", login::isFinishing);
        assertEquals("fay", Constants.currentUser.displayName);
        // Login clears the flag after using it.
        assertFalse(Constants.isFromSettings);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpOfATakenNameFails() throws Exception {
        signUp("bob", "bob@example.com");
        // Same name, different email: the taken name alone is enough for the server to refuse the
        // account.
        SignupActivity signup = submitSignup("bob", "other@example.com");
        waitForToast("Sign up failed");
        assertFalse(signup.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LogInActivity login = signUp("cat", "cat@example.com");
        type(login, R.id.txt_email, "cat@example.com");
        type(login, R.id.txt_password, "wrong");
        click(login, "Log in");

        waitForToast("Email or password is incorrect");
        assertEquals(null, Constants.currentUser);
    }

    @Test
    public void resetsPasswordAndClosesAfterTwoSeconds() throws Exception {
        LogInActivity login = signUp("dan", "dan@example.com");
        click(login, "Forgot password");
        ForgotPassActivity forgot = next(login, ForgotPassActivity.class);
        type(forgot, R.id.txt_email, "dan@example.com");
        click(forgot, "Reset password");

        // The screen is still open right after the toast and closes by itself later, which the
        // second wait checks.
        waitForToast("A password reset link has been sent to dan@example.com.");
        assertFalse(forgot.isFinishing());
        waitFor("screen closed", forgot::isFinishing);
    }

    @Test
    public void resetOfAnUnknownEmailShowsTheServersMessage() throws Exception {
        // Built directly, with no account created, so the server's own error text must reach the
        // toast unchanged.
        ForgotPassActivity forgot = buildActivity(ForgotPassActivity.class);
        type(forgot, R.id.txt_email, "nobody@example.com");
        click(forgot, "Reset password");

        waitForToast("There is no account with that username or email address.");
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefused() {
        // Only the first empty field is reported, so entering only a name gives the email message.
        SignupActivity signup = buildActivity(SignupActivity.class);
        type(signup, R.id.txt_name, "eve");
        click(signup, "Sign up");
        waitForToast("Please enter email.");

        LogInActivity login = buildActivity(LogInActivity.class);
        type(login, R.id.txt_email, "eve@example.com");
        click(login, "Log in");
        waitForToast("Please enter password.");

        ForgotPassActivity forgot = buildActivity(ForgotPassActivity.class);
        click(forgot, "Reset password");
        waitForToast("Please enter email.");
    }

    @Test
    public void eyeButtonShowsAndHidesThePassword() {
        LogInActivity login = buildActivity(LogInActivity.class);
        EditText password = login.findViewById(R.id.txt_password);
        login.findViewById(R.id.btn_pass_show_hide).performClick();
        // Each tap of the eye button toggles between plain text and password input types.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        login.findViewById(R.id.btn_pass_show_hide).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }
}
