/*
 * Robolectric tests of QRScanner and QRResult. Frames holding a drawn QR code are fed to the
 * shadow camera that CodeScanner opened. The scanner then posts the code with the session's
 * Login-ID to the server, or keeps it offline when the server is unreachable. Each test checks the
 * server's records, the stored list, toasts and dialogs.
 */
package com.quadevio.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quadevio.invite.Services.OfflineQr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import rsvp.RsvpServer;

@RunWith(RobolectricTestRunner.class)
public class QRScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionHandler session = new SessionHandler(app);

    /**
     * Every test runs with Login-ID 0123 in the session, the ID that the scanner sends with each
     * code.
     */
    @Before
    public void logIn() {
        session.loginUser("0123", "ali", "KL");
    }

    /**
     * Reads CodeScanner's private mCamera by reflection. The field is set to null on release and
     * filled again on the next start, so it must be read again after a pause and resume.
     */
    private static Camera camera(QRScanner activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCodeScanner"), "mCamera");
    }

    /** A 640x480 NV21 preview frame whose Y plane holds a QR code of the text. */
    private static byte[] frameWith(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full Y plane of 640*480 = 307200 bytes plus half as much chroma, 460800
        // bytes in all. The size must match the preview size the camera reports, since CodeScanner
        // decodes with that size.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 255 is white luminance; dark modules are set to 0 below.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (code.get(x, y)) {
                    // The offsets center the 200x200 code: (640-200)/2 = 220 across and
                    // (480-200)/2 = 140 down.
                    frame[(y + 140) * 640 + x + 220] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void scanIsPostedWithLoginIdAndInOut() throws Exception {
        RsvpServer server = TestSupport.startServer();
        try {
            QRScanner activity = Robolectric.buildActivity(QRScanner.class).setup().get();
            Camera camera = camera(activity);
            // The session's Login-ID is not on the server yet: its message is shown and the scanner stays.
            shadowOf(camera).invokePreviewCallback(frameWith("GUEST-41"));
            // waitFor idles the main looper between polls, so the reply, handled on the main
            // thread, can show its toast.
            TestSupport.waitFor(() -> "Unknown Login-ID".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.isFinishing());

            server.addUser("0123", "ali", "KL");
            // CodeScanner stops the preview after a decode; clicking the scanner view starts it
            // again.
            activity.findViewById(R.id.scanner_view).performClick();
            assertTrue(shadowOf(camera).isPreviewing());
            shadowOf(camera).invokePreviewCallback(frameWith("GUEST-42"));
            AlertDialog dialog = TestSupport.waitForDialog();
            List<JsonObject> scans = server.scans();
            // Only the second scan is recorded; the refused first one is not kept by the server.
            assertEquals(1, scans.size());
            assertEquals("GUEST-42", scans.get(0).get("qr_code").getAsString());
            assertEquals("0123", scans.get(0).get("login").getAsString());
            assertEquals("SAMPAI", scans.get(0).get("in_out").getAsString());
            TestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void scanIsKeptOfflineWhenServerIsDown() throws Exception {
        // No server is started here, so the reachability check fails and the scan goes to the
        // offline list.
        QRScanner activity = Robolectric.buildActivity(QRScanner.class).setup().get();
        shadowOf(camera(activity)).invokePreviewCallback(frameWith("GUEST-42"));
        AlertDialog dialog = TestSupport.waitForDialog();
        assertEquals("Internet Disconnected", ShadowToast.getTextOfLatestToast());
        TestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE);

        List<OfflineQr> kept = session.getOfflineQrList();
        assertEquals(1, kept.size());
        assertEquals("GUEST-42", kept.get(0).getQr_code());
        assertEquals("0123", kept.get(0).getlogin());
        assertEquals("SAMPAI", kept.get(0).getIn_out());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraIsReleasedOnPauseAndCancelCloses() {
        ActivityController<QRScanner> controller = Robolectric.buildActivity(QRScanner.class).setup();
        Camera first = camera(controller.get());
        // Pausing releases the camera and resuming opens a new one, so camera() is read again.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        assertTrue(shadowOf(camera(controller.get())).isPreviewing());
        controller.get().findViewById(R.id.btnCancel).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void qrResultShowsCodeAndLoginId() {
        Intent intent = new Intent(app, QRResult.class).putExtra("qr_result", "GUEST-42");
        QRResult activity = Robolectric.buildActivity(QRResult.class, intent).setup().get();
        assertEquals("GUEST-42", ((TextView) activity.findViewById(R.id.txtQRCode)).getText().toString());
        assertEquals("0123", ((TextView) activity.findViewById(R.id.txtlogin)).getText().toString());
    }
}
