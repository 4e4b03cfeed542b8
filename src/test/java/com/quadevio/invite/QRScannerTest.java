package com.quadevio.invite;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void qrResultShowsCodeAndLoginId() {
        new SessionHandler(app).loginUser("0123", "ali", "KL");
        Intent intent = new Intent(app, QRResult.class).putExtra("qr_result", "GUEST-42");
        QRResult activity = Robolectric.buildActivity(QRResult.class, intent).setup().get();
        assertEquals("GUEST-42", ((TextView) activity.findViewById(R.id.txtQRCode)).getText().toString());
        assertEquals("0123", ((TextView) activity.findViewById(R.id.txtlogin)).getText().toString());
    }
}
