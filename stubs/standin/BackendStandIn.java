package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in for the backend and the channel sources, which can't be reached here. On 127.0.0.1 it
 * serves the files of one folder (channel lists and other data) by path, and at /ws the socket
 * that answers hello with ready and heartbeat with pong, and sends sources_changed when a file in
 * the folder changes. Every message carries channels_revision, the SHA-256 of the folder.
 */
public final class BackendStandIn extends Dispatcher {
    private final File root;
    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor();
    private volatile String revision;

    public BackendStandIn(File root) {
        this.root = root;
    }

    public void start(int port) throws IOException {
        revision = revision();
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        watcher.scheduleWithFixedDelay(this::watch, 300, 300, TimeUnit.MILLISECONDS);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    public void stop() throws IOException {
        watcher.shutdownNow();
        for (WebSocket socket : sockets) socket.close(1001, "stand-in stopped");
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/ws")) return new MockResponse().withWebSocketUpgrade(new Socket());
        try {
            File file = new File(root, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath())) {
                return new MockResponse().setBody(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    private void watch() {
        String now = revision();
        if (now.equals(revision)) return;
        revision = now;
        for (WebSocket socket : sockets) socket.send(message("sources_changed"));
    }

    private String message(String type) {
        try {
            return new JSONObject().put("type", type).put("channels_revision", revision).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String revision() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            File[] files = root.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (!file.isFile()) continue;
                    digest.update(file.getName().getBytes("UTF-8"));
                    digest.update(Files.readAllBytes(file.toPath()));
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return revision;
        }
    }

    private final class Socket extends WebSocketListener {
        @Override public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            String type = text.contains("\"hello\"") ? "ready" : text.contains("\"heartbeat\"") ? "pong" : "";
            if (!type.isEmpty()) webSocket.send(message(type));
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }
}
