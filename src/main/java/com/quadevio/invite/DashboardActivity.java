/*
 * Home screen that sends a user to their details page, the QR scanner or an outside chat link, and
 * uploads stored offline scans when it starts. onCreate builds the SessionHandler before anything
 * else, because uploadOfflineQrToServer and every card listener read it. Each card checks
 * session.isLoggedIn() and sends a logged-out user to RegisterActivity instead. The scanner path
 * goes through a camera permission check, and onRequestPermissionsResult calls loadQrScanner again
 * once access is granted. Offline scans held in the session are posted through the Retrofit
 * service only after InternetCheck reports a connection, and session.deleteOfflineQr() is called
 * only when the server answers with status 0.
 */
package com.quadevio.invite;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadevio.invite.Services.Api;
import com.quadevio.invite.Services.InternetCheck;
import com.quadevio.invite.Services.OfflineQr;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardActivity extends AppCompatActivity {
    /**
     * Base host for the links below: webSiteBase and the details URL both append a path to it, so
     * changing it moves all three.
     */
    private final String webSiteApps = "https://rsvp-host.example";
    private final String webSiteBase = webSiteApps+"/portal";
    /**
     * JSON keys read from the offline-upload reply in sendOfflineQrList.
     */
    private final String KEY_STATUS = "status";
    private final String KEY_MESSAGE = "message";
    /**
     * The login id is appended directly after var_login=, so the URL is only complete once the
     * Door In listener adds a logged-in user's id.
     */
    private final String myAttendanceWebViewUrl = webSiteApps + "/apps_rsvp_editdetail/?var_login=";

    /**
     * Request code that onRequestPermissionsResult matches to recognise this camera request.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Created in onCreate and shared by every card listener and by the offline upload; it is null
     * until then.
     */
    private SessionHandler session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        try {
            // Asks Google Play services to update the device security provider used for TLS; a
            // failure is only logged, so the screen still loads and later HTTPS calls use the
            // provider already present.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException |
                GooglePlayServicesNotAvailableException e)
        {
            e.printStackTrace();
            Log.d("SSL", e.getMessage());
        }
        // Must run before uploadOfflineQrToServer, which reads the offline list from this session.
        session = new SessionHandler (getApplicationContext());
        // Runs on every creation of this activity, so stored scans are retried each time the
        // dashboard is built again.
        uploadOfflineQrToServer();

        ImageView imageViewLogo = findViewById(R.id.imageViewLogo);
        CardView cardviewDoorIn = findViewById(R.id.cardviewDoorIn);
        CardView cardviewDoorOut = findViewById(R.id.cardviewDoorOut);
        CardView cardviewEmCall = findViewById(R.id.cardviewEmCall);

        //Start weblink when logo tapped
        imageViewLogo.setOnClickListener( v -> {
            // Chrome is tried first by pinning the package; if nothing handles the pinned intent,
            // startActivity throws, and the catch clears the package so the system picks any
            // browser.
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(webSiteBase));
            // Needed because the intent is started from the application context rather than from
            // the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                getApplicationContext().startActivity(intent);
            } catch (Exception ex) {
                //Chrome not available, fall back to any browser
                intent.setPackage(null);
                getApplicationContext().startActivity(intent);
            }
        });

        //DOOR IN -> My Details
        cardviewDoorIn.setOnClickListener(v -> {
            if (session.isLoggedIn())
            {
                //WebView
                Intent i = new Intent(this, CustomWebView.class);
                // Example: a login of 0123 gives the base host plus
                // /apps_rsvp_editdetail/?var_login=0123, passed with the title in the extras named
                // url and activityTitle.
                i.putExtra("url",myAttendanceWebViewUrl+session.getUserDetails().getlogin());
                i.putExtra("activityTitle","MyDetails");
                startActivity(i);
            }else{
                // Logged-out users get a notice and go to registration; the same fallback is used
                // by all three cards.
                Toast.makeText(this,"Please login or register first", Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, RegisterActivity.class);
                startActivity(i);
            }
        });

        //DOOR OUT -> QR Scanner
        cardviewDoorOut.setOnClickListener(v -> {
            //To save action status door in
            SessionHandler.DOOR_IN_OUT_STATUS = "SAMPAI";
            // The shared static status is set before the login check, so it changes even when the
            // user is sent to register; QRScanner reads it when it sends or stores a scan.
            if (session.isLoggedIn()) {
                loadQrScanner();
            }
            else {
                Toast.makeText(this,"Please login or register first", Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, RegisterActivity.class);
                startActivity(i);
            }
        });

        //Whatsapp to HP
        cardviewEmCall.setOnClickListener(v -> {
            if (session.isLoggedIn()) {
                // Spaces are already written as %20 because the text is joined straight into the
                // wa.me URL without any encoding step.
                String waMessage = "Whatsapp%20ku...%20Ku%20nak%20ubah%20sesuatu";
                String waNumber = "60100000000";
                String webSite_main = "https://wa.me/"+waNumber+"?text="+waMessage;
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(webSite_main));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Same Chrome-first, any-browser fallback as the logo link.
                intent.setPackage("com.android.chrome");
                try {
                    getApplicationContext().startActivity(intent);
                } catch (Exception ex) {
                    //Chrome not available, fall back to any browser
                    intent.setPackage(null);
                    getApplicationContext().startActivity(intent);
                }

            }else{
                Toast.makeText(this,"Please login or register first", Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, RegisterActivity.class);
                startActivity(i);
            }
        });

    }

    /**
     * Opens QRScanner when camera access is already granted; otherwise it asks for access, and the
     * grant callback calls this method again.
     */
    private void loadQrScanner(){
        //***********************
        // Check Permission
        //***********************
        if (checkPermission())
        {
            Intent i = new Intent(this, QRScanner.class);
            startActivity(i);
        }
        else
            requestPermission();
    }
    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        //***********************
        // Request Permission
        //***********************
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }
    //***********************
    // If after pop-up message, when user click Allow or Deny
    //***********************
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this activity's camera request is handled, and an empty grantResults, as when the
        // request is interrupted, does nothing.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0) {
                boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted) {
                    Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    loadQrScanner();
                }else {
                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                    // After a denial, if the camera is still not allowed, a dialog offers to ask
                    // again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(DashboardActivity.this,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            showMessageOKCancel((dialog, which) -> requestPermission());
                        }
                    }
                }
            }
        }
    }

    private void showMessageOKCancel(DialogInterface.OnClickListener okListener) {
        // Cancel has no listener, so it only closes the dialog and leaves the camera unrequested.
        new android.app.AlertDialog.Builder(DashboardActivity.this).setMessage("You need to allow access permissions").setPositiveButton("OK", okListener).setNegativeButton("Cancel", null).create().show();
    }

    //***********************
    // write Offline Qr Question To Server
    //***********************
    public void uploadOfflineQrToServer(){
        Log.d("TEST2", "Before Deleting:" );
        // Nothing is sent when the session has no stored list; the list is read again inside the
        // callback, so it holds whatever is stored when the check returns.
        if (session.getOfflineQrList() != null)
        {
            new InternetCheck(internet -> {
                // A null result from the check is treated as offline, and so is false.
                if (internet != null && internet ) {
                    sendOfflineQrList(session.getOfflineQrList());
                }
            });
        }
    }
    private void sendOfflineQrList(List<OfflineQr> offlineQrList) {
        // Posts the whole list in one call; on Android, Retrofit delivers these callbacks on the
        // main thread, which is why onFailure can show a Toast directly.
        Api.getService().sendOfflineQrList(offlineQrList).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    Log.d("TEST3", response.body());
                    assert response.body() != null;
                    // A non-JSON body or a missing status or message key throws inside the try and
                    // is only logged, so the stored list is kept.
                    JsonObject jsonObjectgson = new JsonParser().parse(response.body()).getAsJsonObject();
                    Log.d("TEST3-", jsonObjectgson.get(KEY_MESSAGE).getAsString());
                    // Status 0 means the server accepted the list; only then is the local copy
                    // deleted, and any other status keeps the scans for the next attempt.
                    if (jsonObjectgson.get(KEY_STATUS).getAsInt() == 0) {
                        Log.d("TEST3-", jsonObjectgson.get(KEY_STATUS).getAsString());
                        session.deleteOfflineQr();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("TEST4",e.getMessage());
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // After a network failure nothing is deleted, so the same list is sent again the
                // next time this activity is created.
                Toast.makeText(DashboardActivity.this,t.getMessage(),Toast.LENGTH_LONG).show();
                Log.d("TEST5",t.getMessage());
            }
        });
    }

}
