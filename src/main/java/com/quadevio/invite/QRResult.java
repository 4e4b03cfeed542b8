/*
 * Shows the scanned value passed in the qr_result extra next to the logged-in user's trimmed login
 * id; without extras both text views keep their layout text. The user details come from a
 * SessionHandler built on the application context.
 */
package com.quadevio.invite;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class QRResult extends AppCompatActivity
{
    SessionHandler sessionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrresult);
        setTitle("QR Scanning Result");

        sessionHandler = new SessionHandler (getApplicationContext());

        TextView textViewQRCode = findViewById(R.id.txtQRCode);
        TextView textViewlogin = findViewById(R.id.txtlogin);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String qr_result = extras.getString("qr_result");
            textViewQRCode.setText(qr_result);

            User user = sessionHandler.getUserDetails();
            textViewlogin.setText(user.getlogin().trim());
        }

    }

}
