/*
 * Sign-up screen that also has an update mode for an existing user. When started with extras, it
 * fills the three fields from them, locks them against editing and relabels the button UPDATE;
 * without extras, it asks for SMS and phone permissions and, once they are granted, fills the
 * login field from the SIM through setlogin. The button trims the fields, lower-cases the
 * username, validates them and posts them with Volley to the register or update endpoint. A reply
 * status of 0 logs the user into the session and leads to DashboardActivity, status 1 flags the
 * login field, and any other status shows the server's message.
 */
package com.quadevio.invite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    // Creating the activity parameters
    private static final String KEY_login = "login";
    /**
     * JSON keys used for both the request body and the server reply, shared by the register and
     * update calls.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_dari = "dari";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";
    /**
     * Compared with the already-trimmed inputs in validateInputs, so a field holding only spaces
     * also counts as empty.
     */
    private static final String KEY_EMPTY = "";

    // for the certain view in the activity
    private EditText etUsername;
    /**
     * Filled from the intent in update mode, where input is locked, or from the SIM in new-user
     * mode.
     */
    private EditText etlogin;
    private EditText etdari;

    // Some of the string parameters
    private String username;
    /**
     * Read from the fields on each button press and sent by registerUser or updateUser; they hold
     * the last submitted values.
     */
    private String login;
    private String dari;

    // Session Handler
    private SessionHandler session;
    // progress/loading bar
    private ProgressDialog pDialog;
    // checking if user is in reset mode
    private boolean isOldUserResetPass;

    // READ_PHONE_STATE 权限请求
    public static final int PERMISSION_ALL = 1;
    /**
     * Requested together under PERMISSION_ALL; hasPermissions needs every one granted before
     * setlogin runs from onCreate.
     */
    String[] PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //instantiate session
        session = new SessionHandler (getApplicationContext());
        // The session is created before the layout, so it exists before any listener can fire.
        setContentView(R.layout.activity_register);

        etlogin = findViewById(R.id.etlogin);
        etUsername = findViewById(R.id.etUsername);
        etdari = findViewById(R.id.etdari);
        TextView textView= findViewById(R.id.textView);
        Button pushloginbutton = findViewById(R.id.btnloginbutton);
        Button pushRegister = findViewById(R.id.btnRegister);

        Bundle extras = getIntent().getExtras();
        //if user has New password requirement
        isOldUserResetPass = false;
        // Any extras at all lock the fields and relabel the button, but only the isOldUser flag,
        // defaulting to false, makes the submit call updateUser instead of registerUser.
        if(extras != null) {
            String loginResetPass = extras.getString("login");
            String usernameResetPass = extras.getString("username");
            String dariResetPass = extras.getString("dari");
            isOldUserResetPass = extras.getBoolean("isOldUser",false);
            etlogin.setText(loginResetPass);
            etUsername.setText(usernameResetPass);
            etdari.setText(dariResetPass);
            // Both setFocusable(false) and TYPE_NULL are applied, so the fields neither take focus
            // nor open the keyboard.
            etlogin.setFocusable(false);
            etUsername.setFocusable(false);
            etdari.setFocusable(false);
            etlogin.setInputType(InputType.TYPE_NULL);
            etUsername.setInputType(InputType.TYPE_NULL);
            etdari.setInputType(InputType.TYPE_NULL);
            pushRegister.setText("UPDATE");
            textView.setText("UPDATE LOGIN-ID");
        }else {
            // Without extras, the login field is filled from the SIM only once all three
            // permissions are granted; otherwise the request is shown, and
            // onRequestPermissionsResult calls setlogin.
            if (!hasPermissions(this, PERMISSIONS)) {
                requestPermission();
            } else{
                setlogin();
            }
        }

        //Set on click Listener
        //Push to Login activity
        pushloginbutton.setOnClickListener(v -> {
            // Opens LoginActivity and finishes this screen, so Back does not come back here.
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            //Finish the this activity
            finish();
        });
        pushRegister.setOnClickListener(v -> {
            // Retrieve the data entered in the edit texts
            login = etlogin.getText().toString().trim();
            // The username is lower-cased as well as trimmed, while login and dari are only
            // trimmed; for example "  Guest " becomes "guest".
            username = etUsername.getText().toString().toLowerCase().trim();
            dari = etdari.getText().toString().trim();
            // validateInputs checks username and login only, so dari may be sent empty.
            if (validateInputs()){
                if (!isOldUserResetPass)
                {
                    registerUser();
                }else {
                    updateUser();
                }
            }

        });
    }
    //=============================
    //Display Loader while registering user
    //=============================
    private void displayLoader(String displayMsg) {
        // A new dialog is made on each call and kept in pDialog so the response listeners can
        // dismiss it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(displayMsg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    //================================
    //Show Popup Message
    //================================
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener
            , DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        // Both button actions come from the caller; a null Cancel listener only closes the dialog,
        // and cancelable false also blocks Back and taps outside.
        new AlertDialog.Builder(RegisterActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", cancelListener)
                .setCancelable(cancelable)
                .create()
                .show();
    }

    //=============================
    //Start Registering user
    //=============================
    private void registerUser(){
        // The loader is shown before the request is built and stays up until a listener dismisses
        // it.
        displayLoader("Signing Up.. Please wait...");

        JSONObject request = new JSONObject();
        // A JSONException from put is only printed, and the request is still sent with the keys
        // added before it.
        try {
            //Populate the request parameters
            request.put(KEY_login, login);
            request.put(KEY_USERNAME, username);
            request.put(KEY_dari, dari);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The script name is appended directly to SessionHandler.SERVER_API_URL.
        String register_url = SessionHandler.SERVER_API_URL + "inviteregister.php";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, register_url, request, response -> {
                    pDialog.dismiss();
                    try {
                        //Check if user got registered successfully
                        if (response.getInt(KEY_STATUS) == 0) {
                            //Set the user session
                            session.loginUser(login,username,dari);
                            // The session is logged in before the dialog appears, and both OK and
                            // Cancel open DashboardActivity and finish this screen, since the
                            // dialog cannot be dismissed any other way.
                            showMessageOKCancel("Registration Successful"
                                    , (dialog, which) -> {Intent i = new Intent(this, DashboardActivity.class);
                                                startActivity(i);
                                                finish();
                                                }
                                    , (dialog, which) -> {Intent i = new Intent(this, DashboardActivity.class);
                                                startActivity(i);
                                                finish();
                                                }
                                , false);
                        }else if (response.getInt(KEY_STATUS) == 1){
                            //Display error message if username is already existing
                            etlogin.setError(response.getString(KEY_MESSAGE));
                            // On status 1 the server's message becomes the login field's error and
                            // the field takes focus, so the user can change the id and submit
                            // again.
                            etlogin.requestFocus();
                        }else{
                            // Any status other than 0 or 1 shows the server's message as a long
                            // Toast.
                            Toast.makeText(getApplicationContext(),
                                    response.getString(KEY_MESSAGE), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // A reply missing status or message ends here with only a printed stack
                        // trace; the loader is already closed.
                        e.printStackTrace();
                    }
                }, error -> {
                    // On a network or HTTP failure the loader is closed and the message shown;
                    // String.valueOf turns a null message into the text null for the log.
                    pDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            error.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d("TESTReg",String.valueOf(error.getMessage()));
                });
        // Add the request to the RequestQueue
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }
    /**
     * Sends the same body and reads the reply the same way as registerUser, but to the update
     * endpoint, and on status 1 it shows a fixed message instead of the server's.
     */
    private void updateUser(){
        displayLoader("Please wait...");

        JSONObject request = new JSONObject();
        try {
            //Populate the request parameters
            request.put(KEY_login, login);
            request.put(KEY_USERNAME, username);
            request.put(KEY_dari, dari);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The script name is appended directly to SessionHandler.SERVER_API_URL.
        String reset_url = SessionHandler.SERVER_API_URL + "inviteupdate.php";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, reset_url, request, response -> {
                    pDialog.dismiss();
                    try {
                        //Check if user got updated successfully
                        if (response.getInt(KEY_STATUS) == 0) {
                            //Set the user session
                            session.loginUser(login,username,dari);
                            // Same two-button flow as registration: the session is logged in with
                            // the submitted values, and either button opens DashboardActivity.
                            showMessageOKCancel("Password Updated Successfully"
                                    , (dialog, which) -> {
                                        Intent i = new Intent(this, DashboardActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                    , (dialog, which) -> {
                                        Intent i = new Intent(this, DashboardActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                    , false);
                        }else if (response.getInt(KEY_STATUS) == 1){
                            //Display error message if login id is already existing
                            etlogin.setError("LoginID exists already!");
                            etlogin.requestFocus();
                        }else{
                            Toast.makeText(getApplicationContext(),
                                    response.getString(KEY_MESSAGE), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    // Unlike registerUser, the error is only shown, not logged.
                    pDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            error.getMessage(), Toast.LENGTH_LONG).show();
                });
        // Add the request to the RequestQueue
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    //=============================
    //Validate Inputs
    //=============================
    private boolean validateInputs() {
        // Username is checked first, so when both fields are empty the username field gets the
        // error and focus.
        if(KEY_EMPTY.equals(username)){
            etUsername.setError("Username cannot be empty");
            etUsername.requestFocus();
            return false;
        }
        if(KEY_EMPTY.equals(login)){
            etlogin.setError("Login-ID cannot be empty");
            etlogin.requestFocus();
            return false;
        }
        return true;
    }
    /**
     * Checks the same three permissions as PERMISSIONS one by one; used after a denial to decide
     * whether to offer the request again.
     */
    private boolean checkPermissionsForReadSimCardSerial() {
        return ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Returns true when the context or array is null and for an empty array; otherwise it returns
     * false at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Success is judged by grantResults[0] alone, which is the READ_SMS result because results
        // follow the order of PERMISSIONS; setlogin then reads the SIM, and any failure there is
        // only logged.
        if (requestCode == PERMISSION_ALL) {
            if (grantResults.length > 0 ) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_LONG).show();
                    setlogin();
                }else {
                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_LONG).show();
                    // If any of the three is still missing, a dialog offers to ask again; it can
                    // be dismissed, and its null Cancel listener only closes it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!checkPermissionsForReadSimCardSerial()) {
                            showMessageOKCancel("You need to allow access permissions"
                                    , (dialog, which) -> requestPermission()
                                    , null
                            ,true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Asks for all three permissions in one request, answered in onRequestPermissionsResult under
     * PERMISSION_ALL.
     */
    private void requestPermission() {
        //***********************
        // Request Permission
        //***********************
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
    }
    /**
     * The line number is written after the SIM serial, so it wins when both are available; each is
     * written only when non-empty. A SecurityException from the serial read is only logged, so the
     * line number is still read; any other exception is only logged, and the field keeps whatever
     * was already set.
     */
    public void setlogin ()
    {
        try {
            //get SIM serial number
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Starts as null, so after a SecurityException the check below is false and the field
            // is left as it was.
            String simSerialNumber = null;
            try {
                simSerialNumber = telephonyManager.getSimSerialNumber();
            } catch (SecurityException e) {
                Log.d("TEST-EX", e.getCause() + ":" + e.getMessage());
            }
            // Example: a serial present and an empty line number leave the serial in the field; if
            // the line number is present too, it replaces the serial.
            if (simSerialNumber != null && !simSerialNumber.equals("")) {
                etlogin.setText(simSerialNumber);
            }
            //get SIM number
            String simNumber = telephonyManager.getLine1Number();
            // A null or empty number leaves the field as the serial read set it, or as it was
            // before.
            if (simNumber != null && !simNumber.equals("")) {
                etlogin.setText(simNumber);
            }
        } catch (Exception e) {
            // The outer catch covers the getSystemService call and the line-number read, including
            // a SecurityException there.
            Log.d("TEST-EX", e.getCause() + ":" + e.getMessage());
        }
    }
}
