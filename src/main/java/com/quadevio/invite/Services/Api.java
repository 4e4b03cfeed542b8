package com.quadevio.invite.Services;

import android.os.Handler;
import android.os.Looper;

import com.quadevio.invite.SessionHandler;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit calls under SessionHandler.BASE_URL. Replies are read back as plain strings; callbacks
 * run on the main thread.
 */
public interface Api {

    /** Posts the scans kept offline as one JSON array. */
    @POST("inviteoffline_qr.php")
    Call<String> sendOfflineQrList(@Body List<OfflineQr> offlineQrList);

    static Api getService() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(SessionHandler.BASE_URL + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(Api.class);
    }
}
