package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend and the channel sources, which can't be reached here. On 127.0.0.1 it
 * serves the files of one folder (channel lists, /config/update.json, the /api/*.php answers that
 * are plain data) by path, as bytes; at /qr/<order> a PNG QR code of the order's pay page address;
 * and at /ws the socket that answers hello with ready and heartbeat with pong, and sends
 * sources_changed when a file in the folder changes. Every message carries channels_revision,
 * the SHA-256 of the folder.
 *
 * Orders and codes are billing: /api/create_order.php makes an unpaid order for a package of
 * api/get_packages.php, /api/check_order.php reports it unpaid, and /api/redeem.php refuses every
 * code. Only a test's own call to markPaid or acceptCode changes that.
 */
public final class BackendStandIn extends Dispatcher {
    private final File root;
    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor();
    private volatile String revision;
    private final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    private volatile String lastOrder;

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

    /** For tests: the number of the last order made. */
    public String lastOrder() {
        return lastOrder;
    }

    /** For tests: the order counts as paid from now on. */
    public void markPaid(String orderNo) {
        orders.replace(orderNo, true);
    }

    /** For tests: the code is accepted once, for the given days. */
    public void acceptCode(String code, int days) {
        codes.put(code, days);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/ws")) return new MockResponse().withWebSocketUpgrade(new Socket());
        try {
            if (path.equals("/api/create_order.php")) return createOrder(new JSONObject(request.getBody().readUtf8()));
            if (path.equals("/api/check_order.php")) return checkOrder(request.getRequestUrl().queryParameter("order_no"));
            if (path.startsWith("/qr/") && orders.containsKey(path.substring(4))) return qrCode(url("/pay/" + path.substring(4)));
            if (path.equals("/api/redeem.php")) return redeem(new JSONObject(request.getBody().readUtf8()).optString("code"));
        } catch (Exception e) {
            return answer(500, e.toString(), null);
        }
        try {
            File file = new File(root, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath())) {
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse createOrder(JSONObject order) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(root, "api/get_packages.php").toPath()), "UTF-8"))
                .getJSONObject("data");
        JSONArray packages = data.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject pkg = packages.getJSONObject(i);
            if (pkg.getInt("id") != order.optInt("package_id")) continue;
            String orderNo = "SI" + (System.currentTimeMillis() % 100000000L) + orders.size();
            orders.put(orderNo, false);
            lastOrder = orderNo;
            JSONObject made = new JSONObject().put("order_no", orderNo).put("amount", pkg.getString("price"));
            JSONArray payTypes = data.getJSONArray("pay_types");
            boolean web = false;
            for (int j = 0; j < payTypes.length(); j++) {
                JSONObject type = payTypes.getJSONObject(j);
                if (type.getString("type").equals(order.optString("pay_type"))) web = type.optBoolean("web");
            }
            made.put(web ? "web_pay_url" : "qr_code_url", url((web ? "/pay/" : "/qr/") + orderNo));
            return answer(200, "ok", made);
        }
        return answer(404, "套餐不存在", null);
    }

    /** A PNG QR code of the text, as a pay QR image. */
    private static MockResponse qrCode(String text) throws Exception {
        Buffer png = new Buffer();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "PNG", png.outputStream());
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(png);
    }

    private MockResponse checkOrder(String orderNo) throws Exception {
        Boolean paid = orderNo == null ? null : orders.get(orderNo);
        if (paid == null) return answer(404, "订单不存在", null);
        return answer(200, "ok", new JSONObject().put("order_no", orderNo).put("status", paid ? "paid" : "unpaid")
                .put("status_text", paid ? "已支付" : "待支付").put("is_paid", paid));
    }

    private MockResponse redeem(String code) throws Exception {
        Integer days = codes.remove(code);
        if (days == null) return answer(400, "授权码无效", null);
        return answer(200, "兑换成功", new JSONObject().put("vip_days", days));
    }

    private static MockResponse answer(int code, String msg, JSONObject data) {
        try {
            return new MockResponse().setBody(new JSONObject().put("code", code).put("msg", msg).put("data", data).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
