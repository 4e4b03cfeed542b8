package com.quadevio.invite.Services;

import android.os.Handler;
import android.os.Looper;

import com.quadevio.invite.SessionHandler;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Tells whether the server is reachable: on a background thread it opens a TCP connection to the
 * host and port of SessionHandler.SERVER_API_URL, then hands the result to the callback on the main
 * thread.
 */
public class InternetCheck {
    private static final int TIMEOUT_MS = 1500;

    public interface Consumer {
        void accept(Boolean internet);
    }

    public InternetCheck(Consumer consumer) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean internet = serverReachable();
            mainHandler.post(() -> consumer.accept(internet));
        }).start();
    }

    private static boolean serverReachable() {
        try (Socket socket = new Socket()) {
            URL url = new URL(SessionHandler.SERVER_API_URL);
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
