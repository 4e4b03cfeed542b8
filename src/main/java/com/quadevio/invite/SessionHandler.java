/*
 * Keeps the logged-in user and a queue of offline QR scans in the private UserSession preferences
 * file, and defines the server URLs. loginUser writes the three user strings plus a logged-in
 * flag, which getUserDetails checks before it builds a User. Offline scans are held as one JSON
 * array under a single key: addSingleOfflineQr reads it, appends one scan and rewrites the whole
 * list, and deleteOfflineQr removes the key. Every write goes through the one shared editor and is
 * committed at once.
 */
package com.quadevio.invite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quadevio.invite.Services.OfflineQr;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SessionHandler {

    // Set base url here
    // The "invite.server" system property, when set, replaces both server roots (paths unchanged).
    private static final String SERVER = System.getProperty("invite.server");

    public static final String SERVER_API_URL = (SERVER != null ? SERVER : "https://rsvp-host.example") + "/portal/_server-api/";

    public static final String APPS_URL = SERVER != null ? SERVER : "http://attendance.example";

    public static final String BASE_URL = APPS_URL + "/app";

    // Keys for shared preferences
    private static final String KEY_IS_LOGED_IN = "is_loged_in";
    private static final String KEY_login = "login";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_dari = "dari";
    private static final String KEY_OFFLINE_QR = "offline_qr_list";

    private static final String KEY_EMPTY = "";

    /**
     * Public and not final, so any code can change this shared value at run time.
     */
    public static String DOOR_IN_OUT_STATUS = "SAMPAI";

    private static final String PREF_NAME = "UserSession";

    private final SharedPreferences mPreferences;
    private final SharedPreferences.Editor mEditor;

    public SessionHandler(Context mContext) {
        mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public void loginUser(String login, String username, String dari) {
        mEditor.putString(KEY_login, login);
        mEditor.putString(KEY_USERNAME, username);
        mEditor.putString(KEY_dari, dari);
        mEditor.putBoolean(KEY_IS_LOGED_IN, true);
        mEditor.commit();
    }

    public boolean isLoggedIn() {
        return mPreferences.getBoolean(KEY_IS_LOGED_IN, false);
    }

    public User getUserDetails() {

        if (!isLoggedIn()) {
            return null;
        }

        User user = new User();
        // Once the flag is true, a missing string comes back as empty rather than null.
        user.setlogin(mPreferences.getString(KEY_login, ""));
        user.setUsername(mPreferences.getString(KEY_USERNAME, ""));
        user.setdari(mPreferences.getString(KEY_dari, ""));

        return user;
    }

//    Offline Data
    public void saveOfflineData(List<OfflineQr> offline_list) {
        Gson gson = new Gson();
        String jsonText = gson.toJson(offline_list);
        mEditor.putString(KEY_OFFLINE_QR, jsonText);
        mEditor.commit();
    }

    public List<OfflineQr> getOfflineQrList() {

        // An absent key yields the empty default and so null; a saved empty list is stored as []
        // and comes back as an empty list, not null.
        String pref = mPreferences.getString(KEY_OFFLINE_QR, KEY_EMPTY);

        if(pref.isEmpty()){
            Log.d("TEST0", "Pref is empty");
            return null;
        } else {
            Log.d("TEST1", pref);
            Type type = new TypeToken<List<OfflineQr>>(){}.getType();
            Gson gson = new Gson();

            return gson.fromJson(pref, type);
        }
    }

    public void addSingleOfflineQr(OfflineQr offlineQr) {
        // The whole JSON array is parsed and rewritten for each scan added.
        List<OfflineQr> offlineQrList = getOfflineQrList();

        if(offlineQrList == null) {
            offlineQrList = new ArrayList<OfflineQr>();
        }

        offlineQrList.add(offlineQr);
        saveOfflineData(offlineQrList);
    }

    public void deleteOfflineQr() {
        Log.d("TEST", "Offline QR Flushed");
        mEditor.remove(KEY_OFFLINE_QR);
        mEditor.commit();
    }

}
