/*
 * Logs a user in by Login-ID. The click handler trims the field and rejects an empty value;
 * otherwise loginUser posts {"login": id} to invitelogin.php through the shared Volley queue. A
 * reply with status 0 is parsed into Classlogin, and its login, username and dari go to
 * SessionHandler.loginUser before the dashboard replaces this screen. Any other status puts the
 * server's message on the field.
 */
package com.quadevio.invite;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.quadevio.invite.Services.Classlogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in an existing Login-ID: the server returns its username and dari, which start the session.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String KEY_login = "login";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";
    /**
     * Compared with the trimmed text, so a field holding only spaces counts as empty.
     */
    private static final String KEY_EMPTY = "";

    private EditText etlogin;
    private SessionHandler session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionHandler(getApplicationContext());
        setContentView(R.layout.activity_login);

        etlogin = findViewById(R.id.etlogin);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> {
            // Trimming sends " 0123 " as "0123".
            String login = etlogin.getText().toString().trim();
            if (KEY_EMPTY.equals(login)) {
                etlogin.setError("Login-ID cannot be empty");
                etlogin.requestFocus();
            } else {
                loginUser(login);
            }
        });
    }

    private void loginUser(String login) {
        JSONObject request = new JSONObject();
        try {
            request.put(KEY_login, login);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String login_url = SessionHandler.SERVER_API_URL + "invitelogin.php";

        // Volley runs both listeners on the main thread, so they may touch views directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, login_url, request, response -> {
                    try {
                        if (response.getInt(KEY_STATUS) == 0) {
                            // Gson maps the whole reply onto Classlogin, so its fields must match
                            // the reply's keys.
                            Classlogin user = new Gson().fromJson(response.toString(), Classlogin.class);
                            session.loginUser(user.getlogin(), user.getUsername(), user.getdari());
                            startActivity(new Intent(this, DashboardActivity.class));
                            // finish removes the login screen, so Back from the dashboard does not
                            // come here.
                            finish();
                        } else {
                            // With a non-zero status, the text under the message key becomes the
                            // field error, for example "Login-ID not found" for an unknown ID.
                            etlogin.setError(response.getString(KEY_MESSAGE));
                            etlogin.requestFocus();
                        }
                    } catch (JSONException e) {
                        // A reply without status or message ends here and changes nothing on
                        // screen.
                        e.printStackTrace();
                    }
                }, error -> Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show());
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }
}
