/*
 * Robolectric tests of DashboardActivity and CustomWebView. They cover which views show, where the
 * logo and the three cards lead with and without a session, how a denied camera permission is
 * asked again, and how scans kept offline are uploaded to the RsvpServer from TestSupport. Work on
 * real threads is awaited with TestSupport.waitFor.
 */
package com.quadevio.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.quadevio.invite.Services.OfflineQr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import rsvp.RsvpServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Logs in through a fresh SessionHandler before the activity is built, so the dashboard finds
     * the session from its first lifecycle call.
     */
    private DashboardActivity open(boolean loggedIn) {
        if (loggedIn) {
            new SessionHandler(app).loginUser("0123", "ali", "KL");
        }
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @Test
    public void homeScreenShowsLogoAndThreeCards() {
        DashboardActivity activity = open(false);
        for (int id : new int[]{R.id.imageViewLogo, R.id.cardviewDoorIn, R.id.cardviewDoorOut, R.id.cardviewEmCall}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void logoOpensPortalInChromeElseAnyBrowser() {
        DashboardActivity activity = open(false);
        Uri portal = Uri.parse("https://rsvp-host.example/portal");
        // With checkActivities on, starting an intent that no activity resolves throws, so each
        // click below needs a matching ResolveInfo.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        // At first only a VIEW intent with no package resolves, so the click must fall back to it:
        // the started intent carries the portal Uri and no package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, portal), browser);

        activity.findViewById(R.id.imageViewLogo).performClick();
        Intent anyBrowser = shadowOf(app).getNextStartedActivity();
        assertEquals(portal, anyBrowser.getData());
        assertNull(anyBrowser.getPackage());

        Intent chromeIntent = new Intent(Intent.ACTION_VIEW, portal).setPackage("com.android.chrome");
        // Once the intent aimed at Chrome also resolves, the same click prefers it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(chromeIntent, browser);
        activity.findViewById(R.id.imageViewLogo).performClick();
        assertEquals("com.android.chrome", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void cardsOpenMyDetailsAndWhatsappWhenLoggedIn() {
        DashboardActivity activity = open(true);
        activity.findViewById(R.id.cardviewDoorIn).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomWebView.class.getName(), details.getComponent().getClassName());
        // The session's Login-ID is passed as the var_login query value of the edit page.
        assertEquals("https://rsvp-host.example/apps_rsvp_editdetail/?var_login=0123", details.getStringExtra("url"));
        assertEquals("MyDetails", details.getStringExtra("activityTitle"));

        activity.findViewById(R.id.cardviewEmCall).performClick();
        // The message text is percent-encoded, with spaces becoming %20.
        assertEquals("https://wa.me/60100000000?text=Whatsapp%20ku...%20Ku%20nak%20ubah%20sesuatu",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void customWebViewShowsUrlUnderTitle() {
        Intent intent = new Intent(app, CustomWebView.class)
                .putExtra("url", "https://rsvp-host.example/apps_rsvp_editdetail/?var_login=0123")
                .putExtra("activityTitle", "MyDetails");
        CustomWebView activity = Robolectric.buildActivity(CustomWebView.class, intent).setup().get();
        assertEquals("MyDetails", activity.getTitle().toString());
        WebView webView = activity.findViewById(R.id.webView);
        // getLastLoadedUrl shows that the url extra reached WebView.loadUrl unchanged.
        assertEquals("https://rsvp-host.example/apps_rsvp_editdetail/?var_login=0123", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void scanCardAsksForCameraAgainAfterDenialThenOpensScanner() {
        DashboardActivity activity = open(true);
        activity.findViewById(R.id.cardviewDoorOut).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial shows an explanation dialog; its positive button asks again, which records a
        // new request object.
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Drops earlier started intents, so the next one read is the one the grant starts.
        shadowOf(activity).clearNextStartedActivities();
        // The shadow grant makes the permission check agree with the granted result passed next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(QRScanner.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardsSendLoggedOutUserToRegister() {
        DashboardActivity activity = open(false);
        for (int id : new int[]{R.id.cardviewDoorIn, R.id.cardviewDoorOut, R.id.cardviewEmCall}) {
            View card = activity.findViewById(id);
            // Reset for each card, so the toast read is the one this click showed;
            // getNextStartedActivity also pops its intent, so each pass reads its own.
            ShadowToast.reset();
            card.performClick();
            assertEquals("Please login or register first", ShadowToast.getTextOfLatestToast());
            assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void offlineScansAreUploadedAndDeletedOnlyWhenServerAccepts() throws Exception {
        RsvpServer server = TestSupport.startServer();
        try {
            server.addUser("0111", "ali", "KL");
            SessionHandler session = new SessionHandler(app);
            session.addSingleOfflineQr(new OfflineQr("GUEST-1", "0111", "SAMPAI", "2026-12-16 10:00:00"));
            session.addSingleOfflineQr(new OfflineQr("GUEST-2", "0122", "SAMPAI", "2026-12-16 10:05:00"));

            // 0122 is unknown to the server, which refuses the whole list: the scans stay.
            Robolectric.buildActivity(DashboardActivity.class).setup();
            // The TEST3 log line marks that the refused upload has been handled; without this wait
            // the asserts could run before the reply arrives.
            TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("TEST3").isEmpty());
            assertEquals(2, session.getOfflineQrList().size());
            assertTrue(server.scans().isEmpty());

            server.addUser("0122", "siti", "Penang");
            Robolectric.buildActivity(DashboardActivity.class).setup();
            // After a successful upload the stored list reads as null, not as an empty list.
            TestSupport.waitFor(() -> session.getOfflineQrList() == null);
            List<JsonObject> scans = server.scans();
            assertEquals(2, scans.size());
            assertEquals("GUEST-1", scans.get(0).get("qr_code").getAsString());
            // The server keeps the scans in the order they were stored, each with its own time.
            assertEquals("0122", scans.get(1).get("login").getAsString());
            assertEquals("2026-12-16 10:05:00", scans.get(1).get("received_at").getAsString());
        } finally {
            // Stopped in finally so a failed assertion still stops the server.
            server.stop();
        }
    }
}
