package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/** App-wide settings: the prefs file {@code mytv_legacy} and the bundled assets/config.json. */
public final class AppConfig {
    public static SharedPreferences sp;
    public static JSONObject config;
    public static String backendUrl = "";

    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sp = app.getSharedPreferences("mytv_legacy", 0);
        try (InputStream input = app.getAssets().open("config.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            config = new JSONObject(new String(output.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            config = new JSONObject();
        }
        backendUrl = sp.getString("backend_url", config.optString("backend_url", ""));
    }
}
