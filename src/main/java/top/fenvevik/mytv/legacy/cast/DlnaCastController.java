package top.fenvevik.mytv.legacy.cast;

import android.text.Html;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import top.fenvevik.mytv.legacy.activities.MainActivity;
import unnamed.AppConfig;

/**
 * Keeps a DLNA renderer on the channel being watched: when a renderer's AVTransport control address
 * is set (pref or config.json key dlna_control_url), each channel change sends it the new line
 * (SetAVTransportURI, then Play).
 */
public final class DlnaCastController {
    private static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";

    private DlnaCastController() {}

    public static void onChannelChanged(MainActivity activity) {
        final String control = AppConfig.sp.getString("dlna_control_url", AppConfig.config.optString("dlna_control_url", ""));
        final String url = activity.currentUrl();
        if (control.isEmpty() || url == null) return;
        new Thread(() -> {
            if (send(control, "SetAVTransportURI", "<CurrentURI>" + Html.escapeHtml(url)
                    + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")) {
                send(control, "Play", "<Speed>1</Speed>");
            }
        }, "mytv-dlna").start();
    }

    private static boolean send(String control, String action, String arguments) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(control).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPAction", "\"" + SERVICE + "#" + action + "\"");
            String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                    + " xmlns:u=\"" + SERVICE + "\"><InstanceID>0</InstanceID>" + arguments + "</u:" + action
                    + "></s:Body></s:Envelope>";
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            return false;
        }
    }
}
