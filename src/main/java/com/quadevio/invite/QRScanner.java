/*
 * Camera screen that decodes a QR code and reports it to the server together with the user's login
 * id and the shared door status. Each decode first runs InternetCheck: when online, sendQrCode
 * posts a JSON body through the Volley queue; when offline, or when that request fails, a
 * confirmation dialog stores the scan in the session as an OfflineQr once OK is tapped, for
 * DashboardActivity to upload later. The preview is started in onResume and its resources released
 * in onPause, so the camera is held only while this screen is in front.
 */
package com.quadevio.invite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadevio.invite.Services.InternetCheck;
import com.quadevio.invite.Services.OfflineQr;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScanner extends AppCompatActivity{

    /**
     * JSON keys read from the server reply in sendQrCode.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";
    SessionHandler session;
    /**
     * Created in onCreate, which runs before onResume and onPause, so both lifecycle methods can
     * use it directly.
     */
    private CodeScanner mCodeScanner;
    //progress/loading bar
    private ProgressDialog pDialog;

    Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);
        setTitle("Scanning ......");

        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        session = new SessionHandler (getApplicationContext());
        // ZXing
        mCodeScanner = new CodeScanner(this, scannerView);

        //button cancel
        btnCancel = findViewById(R.id.btnCancel);
        //Get Loading/Progress Bar ready
        pDialog = new ProgressDialog(this);

        // Header views filled once here; they are not updated after a scan.
        TextView textViewTitle = findViewById(R.id.textviewTitle);
        TextView textViewDetails = findViewById(R.id.textviewDetails);
        //close qr scanner
        btnCancel.setOnClickListener(v -> {
            finish();
        });
        //change title & details
        String status = "SAMPAI";
        // The title always shows this local fixed value, apart from
        // SessionHandler.DOOR_IN_OUT_STATUS, which is what is actually sent.
        textViewTitle.setText("- ACTION -\n"
                +status);
        //Set Status
        String login = session.getUserDetails().getlogin();
        // The header time is taken once when the screen opens, as year-month-day |
        // hour:minute:second in 24-hour form using the device's default time zone; each scan
        // records its own time separately.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd | HH:mm:ss");
        String timeStamp = sdf.format(Calendar.getInstance().getTime());
        String textStatusDetails = "LoginID:" +login + "\n"
                + "Status:ACTION = " + "SCAN" + "\n"
                + timeStamp ;
        textViewDetails.setText(textStatusDetails);

        //on Qr code scanned
        mCodeScanner.setDecodeCallback(result -> runOnUiThread(() -> {
            //check internet on every scan
            new InternetCheck(internet -> {
                // The decode callback is moved onto the UI thread before views or dialogs are
                // touched; a null result from the check counts as offline.
                if (internet != null && internet ){
                    sendQrCode(result.getText(),session.getUserDetails().getlogin(),SessionHandler.DOOR_IN_OUT_STATUS);
                }else {
                    Toast.makeText(getApplicationContext(),"Internet Disconnected",Toast.LENGTH_LONG).show();
                    // The time is taken when the dialog is built, not when OK is tapped, so the
                    // stored OfflineQr carries the moment of the scan.
                    String scanTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    showMessageOKCancel("-SUCCESSFUL SCAN-\nmake sure you have internet access soon.\n\n Login-ID: "
                            + session.getUserDetails().getlogin()+"\n" + " Time: "+scanTimeStamp,
                            (dialog, which) -> {
                        // The scan is stored only when OK is tapped, and because the dialog cannot
                        // be cancelled, OK is the only way to close it.
                        session.addSingleOfflineQr(new OfflineQr(result.getText(),
                                session.getUserDetails().getlogin(),SessionHandler.DOOR_IN_OUT_STATUS,scanTimeStamp));
                        finish();
                    });
                }
            });
        }));
        //if not camera not open (try again maybe)
        scannerView.setOnClickListener(view -> {
            // Tapping the preview starts the camera again, for when it did not open or has
            // stopped.
            mCodeScanner.startPreview();
            Toast.makeText(QRScanner.this, "Start Preview Method", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview starts each time the screen comes to the front, including the first time
        // after onCreate.
        mCodeScanner.startPreview();
    }
    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is freed as soon as the screen leaves the
        // front.
        mCodeScanner.releaseResources();
        super.onPause();
    }
    //===================
    //Check QR Code Activity
    //===================
    private void sendQrCode(String qr_code,String login,String inout) {
        // Shows the non-cancelable loader; both the success and error listeners dismiss it first.
        displayLoader();
        JSONObject request = new JSONObject();
        // A JSONException from put is only printed, and the request is still sent with the keys
        // added before it.
        try {
            //Populate the request parameters
            String KEY_QRCODE = "qr_code";
            request.put(KEY_QRCODE, qr_code);
            String KEY_login = "login";
            request.put(KEY_login, login);
            String KEY_IN_OUT = "in_out";
            request.put(KEY_IN_OUT, inout);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The script name is appended directly to SessionHandler.SERVER_API_URL.
        String qr_code_url = SessionHandler.SERVER_API_URL + "inviteqr_code.php" ;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, qr_code_url, request, response -> {
                    pDialog.dismiss();
                    try {
                        //Check if the QR code was accepted
                        Log.d("TEST1", response.toString());
                        // Status 0 is success and opens a dialog whose OK closes the scanner; any
                        // other status shows the server's message and leaves this screen open.
                        if (response.getInt(KEY_STATUS) == 0) {
                            System.out.println("qr:"+request);
                            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                            showMessageOKCancel("-SUCCESSFUL SCAN-\n\n LoginID: " + session.getUserDetails().getlogin()+"\n" + " Time: "+ timeStamp
                                    , (dialog, which) -> finish());
                        }else{
                            Toast.makeText(getApplicationContext(),
                                    response.getString(KEY_MESSAGE), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("TEST2", "Issue-" + e.getMessage());
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    // A Volley error, such as a timeout or an HTTP error status, is handled like
                    // being offline: after OK, the scan is stored with the original code, login
                    // and status and the time of the failure.
                    pDialog.dismiss();
                    Log.d("TEST3", "Issue-" + error.getLocalizedMessage());
                    Toast.makeText(getApplicationContext(),
                            error.getMessage(), Toast.LENGTH_LONG).show();
                    // Keep the scan offline so it can be uploaded later
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    showMessageOKCancel("-SUCCESSFUL SCAN-\nmake sure you have internet access soon.\n\n Login-ID: "
                            + session.getUserDetails().getlogin()+"\n" + " Time: "+timeStamp,
                            (dialog, which) -> {
                                session.addSingleOfflineQr(new OfflineQr(qr_code,login,inout,timeStamp));
                                finish();
                            });
                });
        // Add Request to queue of volley
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    private void displayLoader() {
        // The single dialog created in onCreate is reused here for every send.
        pDialog.setMessage("Sending QR Code to Server.. Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

    }
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // With only a positive button and cancelling turned off, the dialog closes only through
        // OK, which runs the given action.
        new android.app.AlertDialog.Builder(QRScanner.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setCancelable(false)
                .create()
                .show();
    }

}
