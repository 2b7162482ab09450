package top.fenvevik.mytv.legacy.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.fenvevik.mytv.legacy.R;
import unnamed.LocaleStrings;

/** The settings row that names the subscription now playing (pref source_url among iptv_source_list). */
public final class CurrentSubscriptionSetting {
    private static final String TAG = "current_subscription";

    private CurrentSubscriptionSetting() {}

    public static void install(Activity activity, SharedPreferences prefs) {
        ViewGroup section = activity.findViewById(R.id.section_app);
        if (section == null || section.findViewWithTag(TAG) != null) return;
        TextView row = new TextView(activity);
        row.setTag(TAG);
        row.setTextColor(0xFFFFFFFF);
        row.setTextSize(18);
        row.setPadding(24, 16, 24, 16);
        section.addView(row, 1);
        refresh(activity, prefs);
    }

    public static void refresh(Activity activity, SharedPreferences prefs) {
        ViewGroup section = activity.findViewById(R.id.section_app);
        TextView row = section == null ? null : section.findViewWithTag(TAG);
        if (row == null) return;
        String url = prefs.getString("source_url", "");
        String name = url;
        try {
            JSONArray sources = new JSONArray(prefs.getString("iptv_source_list", "[]"));
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.optJSONObject(i);
                if (source != null && source.optString("url", "").equals(url)) name = source.optString("name", url);
            }
        } catch (Exception ignored) {
            // Without a readable list the address itself names the subscription.
        }
        row.setText(LocaleStrings.localized("当前订阅：", "當前訂閱：", "Subscription: ") + name.split("\n", 2)[0]);
    }
}
