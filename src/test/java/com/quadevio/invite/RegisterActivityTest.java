/*
 * Robolectric tests of RegisterActivity and the LoginActivity it opens, run against an RsvpServer
 * started before and stopped after each test. They cover a new registration, a duplicate Login-ID,
 * an update of an existing ID, login by ID, and filling the Login-ID from the SIM once phone
 * permissions are granted. Each test waits through TestSupport until the reply from the server's
 * thread is handled on the main looper.
 */
package com.quadevio.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import rsvp.RsvpServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionHandler session = new SessionHandler(app);
    /**
     * A fresh server for each test, so users added in one test are not seen by another.
     */
    private RsvpServer server;

    @Before
    public void startServer() throws IOException {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fills the three fields; the login field is the one that the update screen locks.
     */
    private static void fill(RegisterActivity activity, String username, String login, String dari) {
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etlogin)).setText(login);
        ((EditText) activity.findViewById(R.id.etdari)).setText(dari);
    }

    /**
     * The shared ending of a successful register or update: OK on the message dialog starts the
     * dashboard and finishes this screen.
     */
    private void assertOkLeadsToDashboard(RegisterActivity activity) throws InterruptedException {
        TestSupport.click(TestSupport.waitForDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerStoresNewLoginIdAndLogsIn() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // A username of one space is empty after trimming, so the field error appears and nothing
        // is sent.
        fill(activity, " ", "0123", "KL");
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals("Username cannot be empty", ((EditText) activity.findViewById(R.id.etUsername)).getError().toString());

        // Padded values succeed: the ID is stored as "0123", and the capitalised, padded username
        // is stored trimmed and in lower case.
        fill(activity, " Ali ", " 0123 ", "KL");
        activity.findViewById(R.id.btnRegister).performClick();
        // Waits on isLoggedIn, since the session is written only when the reply arrives.
        TestSupport.waitFor(session::isLoggedIn);
        JsonObject stored = server.user("0123");
        assertEquals("ali", stored.get("username").getAsString());
        assertEquals("KL", stored.get("dari").getAsString());
        assertEquals("0123", session.getUserDetails().getlogin());
        assertOkLeadsToDashboard(activity);

        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The same Login-ID with other details: the server refuses it, and the first record keeps
        // its username.
        fill(again, "siti", "0123", "Penang");
        again.findViewById(R.id.btnRegister).performClick();
        EditText login = again.findViewById(R.id.etlogin);
        TestSupport.waitFor(() -> login.getError() != null);
        assertEquals("Login-ID exists already", login.getError().toString());
        assertEquals("ali", server.user("0123").get("username").getAsString());
    }

    /**
     * These extras put the screen in update mode: isOldUser is true, and login, username and dari
     * are prefilled.
     */
    private RegisterActivity openForUpdate(String login) {
        Intent intent = new Intent(app, RegisterActivity.class).putExtra("login", login)
                .putExtra("username", "ali").putExtra("dari", "Penang").putExtra("isOldUser", true);
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    @Test
    public void updateChangesStoredLoginId() throws Exception {
        server.addUser("0123", "ali", "KL");
        RegisterActivity activity = openForUpdate("0123");
        Button update = activity.findViewById(R.id.btnRegister);
        assertEquals("UPDATE", update.getText().toString());
        // In update mode the Login-ID field cannot be focused, so it cannot be edited.
        assertFalse(activity.findViewById(R.id.etlogin).isFocusable());
        update.performClick();
        TestSupport.waitFor(session::isLoggedIn);
        // The dari from the extras replaced the stored one.
        assertEquals("Penang", server.user("0123").get("dari").getAsString());
        assertOkLeadsToDashboard(activity);

        // An unknown Login-ID: the server's message is shown and nothing is stored.
        openForUpdate("0999").findViewById(R.id.btnRegister).performClick();
        TestSupport.waitFor(() -> "Login-ID not found".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.user("0999"));
    }

    @Test
    public void loginButtonOpensLoginThatStartsSessionFromServer() throws Exception {
        server.addUser("0123", "ali", "KL");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.btnloginbutton).performClick();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        EditText login = activity.findViewById(R.id.etlogin);
        Button button = activity.findViewById(R.id.btnLogin);

        button.performClick();
        // An empty field is rejected before any request is made.
        assertEquals("Login-ID cannot be empty", login.getError().toString());
        login.setText("0999");
        button.performClick();
        // String.valueOf turns a still-null error into "null", so the wait keeps polling until the
        // reply has set the error.
        TestSupport.waitFor(() -> "Login-ID not found".equals(String.valueOf(login.getError())));
        assertFalse(session.isLoggedIn());

        // The padding is trimmed before sending, so this ID matches the stored user.
        login.setText(" 0123 ");
        button.performClick();
        TestSupport.waitFor(session::isLoggedIn);
        User user = session.getUserDetails();
        assertEquals("0123", user.getlogin());
        assertEquals("ali", user.getUsername());
        // All three session fields come from the server's record, not from the typed text.
        assertEquals("KL", user.getdari());
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginIdIsPrefilledFromSimOncePhonePermissionsAreGranted() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the shadow TelephonyManager a SIM serial and a line number for the activity to
        // read.
        shadowOf(telephony).setSimSerialNumber("8960012345678901234");
        shadowOf(telephony).setLine1Number("60123456789");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Three permissions are asked in one request.
        assertEquals(3, asked.requestedPermissions.length);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // Denying all three shows a dialog whose positive button asks again, which gives a new
        // request object.
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // The shadow grant makes the permission checks agree with the granted results passed next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_PHONE_STATE);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // The Login-ID field takes the line number set above, not the SIM serial.
        assertEquals("60123456789", ((EditText) activity.findViewById(R.id.etlogin)).getText().toString());
    }
}
