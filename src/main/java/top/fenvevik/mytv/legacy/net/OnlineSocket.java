/*
 * Keeps one WebSocket to an address read from config.json, identified by the stored android_id.
 * start builds the client and connects. On open, a hello is sent and a 30-second heartbeat starts.
 * A failure, a close or a failed send leads to a reconnect with growing delay. All state is static
 * and guarded by the class monitor, and the generation counter lets callbacks from older sockets
 * or tasks recognize themselves as stale. Incoming ready, pong and sources_changed messages pass
 * their channels_revision to RemoteSourceRefresh, which stop also halts.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/** Keeps a WebSocket connection to the configured backend, with heartbeats and backoff reconnects. */
public final class OnlineSocket {
    private static final String TAG = "OnlineSocket";
    private static final long HEARTBEAT_MS = 30_000L;
    private static final long MAX_RECONNECT_MS = 60_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static boolean active;
    /**
     * Incremented by every stop and every connect attempt. Each Listener and each posted task
     * captures the value current when it was made, and does nothing once this value has moved on.
     */
    private static int generation;
    /**
     * Counts consecutive failed attempts for backoff. It is reset by a successful hello and by
     * stop.
     */
    private static int failures;
    private static String deviceId = "";
    private static String endpoint = "";
    private static Context application;
    private static OkHttpClient client;
    private static WebSocket socket;
    private static Runnable heartbeatTask;
    private static Runnable reconnectTask;

    private OnlineSocket() {}

    public static synchronized void start(Context context) {
        if (context == null) return;
        String androidId = context.getSharedPreferences("mytv_legacy", Context.MODE_PRIVATE).getString("android_id", "");
        // Without an id of at least four characters nothing happens, and any existing connection
        // is left as it is.
        if (androidId == null || androidId.length() < 4) return;
        String wsUrl = loadEndpoint(context.getApplicationContext());
        if (wsUrl.length() == 0) return;
        // Calling start again with the same id and endpoint while active is a no-op, so repeated
        // calls do not reconnect.
        if (active && androidId.equals(deviceId) && wsUrl.equals(endpoint)) return;

        // Tearing down first also bumps the generation, so the old socket's listener ignores its
        // later events.
        stop();
        active = true;
        deviceId = androidId;
        endpoint = wsUrl;
        application = context.getApplicationContext();
        client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .build();
        connect();
    }

    public static synchronized void stop() {
        active = false;
        RemoteSourceRefresh.stop();
        application = null;
        generation++;
        if (heartbeatTask != null) MAIN.removeCallbacks(heartbeatTask);
        if (reconnectTask != null) MAIN.removeCallbacks(reconnectTask);
        heartbeatTask = null;
        reconnectTask = null;
        if (socket != null) {
            try {
                socket.close(1000, "app stopped");
            } catch (Throwable ignored) {
            }
            socket = null;
        }
        client = null;
        deviceId = "";
        endpoint = "";
        failures = 0;
    }

    private static synchronized void connect() {
        if (!active || client == null || endpoint.length() == 0) return;
        // Each attempt gets its own generation, and the Listener is bound to it.
        final int current = ++generation;
        try {
            Request request = new Request.Builder().url(endpoint).build();
            socket = client.newWebSocket(request, new Listener(current));
        } catch (Throwable failure) {
            Log.w(TAG, "connect failed", failure);
            retry(current);
        }
    }

    private static synchronized void retry(final int current) {
        // Only one reconnect may be pending at a time, so onFailure and onClosed for the same
        // socket cannot both schedule one. Calls from a stale generation are ignored.
        if (!active || current != generation || reconnectTask != null) return;
        if (heartbeatTask != null) MAIN.removeCallbacks(heartbeatTask);
        heartbeatTask = null;
        socket = null;
        // Failures 0, 1, 2 and 3 give 5, 10, 20 and 40 seconds. From 4 on, the shift stays at 4
        // (80 s), which is capped to 60 s. Capping the shift keeps it from overflowing.
        long delay = Math.min(MAX_RECONNECT_MS, 5_000L << Math.min(failures++, 4));
        reconnectTask = new Runnable() {
            @Override public void run() {
                synchronized (OnlineSocket.class) {
                    reconnectTask = null;
                    // This is checked again under the lock because stop or start may have run
                    // during the delay.
                    if (active && current == generation) connect();
                }
            }
        };
        MAIN.postDelayed(reconnectTask, delay);
    }

    private static synchronized void scheduleHeartbeat(final int current) {
        if (heartbeatTask != null) MAIN.removeCallbacks(heartbeatTask);
        heartbeatTask = new Runnable() {
            @Override public void run() {
                synchronized (OnlineSocket.class) {
                    if (!active || current != generation || socket == null) return;
                    // send returns false when OkHttp cannot queue the message, for example when
                    // the socket is closing. The socket is then cancelled and a reconnect is
                    // scheduled.
                    if (!socket.send("{\"type\":\"heartbeat\"}")) {
                        try {
                            socket.cancel();
                        } catch (Throwable ignored) {
                        }
                        retry(current);
                        return;
                    }
                    // Reposts the same Runnable, which heartbeatTask still refers to, so
                    // removeCallbacks can cancel it later.
                    MAIN.postDelayed(this, HEARTBEAT_MS);
                }
            }
        };
        MAIN.postDelayed(heartbeatTask, HEARTBEAT_MS);
    }

    private static final class Listener extends WebSocketListener {
        private final int current;

        Listener(int current) {
            this.current = current;
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (OnlineSocket.class) {
                // A socket that opens after stop or after a newer attempt is closed straight away.
                if (!active || current != generation) {
                    webSocket.close(1000, "stale");
                    return;
                }
                try {
                    JSONObject hello = new JSONObject();
                    hello.put("type", "hello");
                    hello.put("device_id", deviceId);
                    if (!webSocket.send(hello.toString())) {
                        retry(current);
                        return;
                    }
                    // The backoff resets only after the hello was queued, that is, on a usable
                    // connection.
                    failures = 0;
                    scheduleHeartbeat(current);
                } catch (Throwable firstMessageFailed) {
                    retry(current);
                }
            }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            synchronized (OnlineSocket.class) {
                // Messages longer than 4096 characters are ignored, as is everything after stop,
                // which clears application.
                if (!active || current != generation || application == null || text.length() > 4096) return;
                try {
                    JSONObject message = new JSONObject(text);
                    String type = message.optString("type", "");
                    if ("ready".equals(type) || "pong".equals(type) || "sources_changed".equals(type)) {
                        // If a message has no channels_revision, an empty string is passed.
                        RemoteSourceRefresh.notifyRevision(
                                application, endpoint, deviceId, message.optString("channels_revision", ""));
                    }
                } catch (Exception ignored) {
                    Log.w(TAG, "invalid Socket message");
                }
            }
        }

        /**
         * Like onClosed, this goes through retry, whose guard stops a second reconnect from being
         * scheduled.
         */
        @Override public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
            Log.w(TAG, "WS disconnected", failure);
            synchronized (OnlineSocket.class) {
                retry(current);
            }
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (OnlineSocket.class) {
                retry(current);
            }
        }
    }

    private static String loadEndpoint(Context context) {
        try (InputStream input = context.getAssets().open("config.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            JSONObject config = new JSONObject(new String(output.toByteArray(), "UTF-8"));
            String value = config.optString("ws_url", "").trim();
            if (value.length() == 0) {
                String backend = config.optString("backend_url", "").trim();
                if (backend.startsWith("https://")) value = "wss://" + backend.substring(8) + "/ws";
                else if (backend.startsWith("http://")) value = "ws://" + backend.substring(7) + "/ws";
            }
            return value.startsWith("wss://") || value.startsWith("ws://") ? value : "";
        } catch (Throwable failure) {
            Log.w(TAG, "WS config unavailable", failure);
            return "";
        }
    }
}
