/*
 * Shows a full-screen page, built in code, telling the user the account is blocked. The page has a
 * red title in the chosen language and a message taken from the starting intent, and Back cannot
 * close it.
 */
package top.fenvevik.mytv.legacy.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import unnamed.AppConfig;
import unnamed.LocaleStrings;

/**
 * 账户被禁用时显示的阻断页面
 */
public final class BlockedActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = getIntent().getStringExtra("blocked_message");
        // With no "blocked_message" extra, LocaleStrings picks one of three built-in messages
        // (simplified Chinese, traditional Chinese or English).
        if (message == null) {
            message = LocaleStrings.localized("账户已被禁用\n请联系管理员解除禁用", "賬戶已被禁用\n請聯繫管理員解除禁用", "Account disabled\nContact admin");
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFF1A1A1A);
        layout.setPadding(48, 48, 48, 48);

        TextView title = new TextView(this);
        SharedPreferences prefs = AppConfig.sp;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        // An empty or null "app_language" falls back to "default_language", and then to "zh-CN".
        // For example, with neither key stored, lang becomes "zh-CN" and the simplified title is
        // shown.
        String lang = prefs.getString("app_language", "");
        if (lang == null) lang = "";
        if (lang.length() == 0) {
            SharedPreferences prefs2 = AppConfig.sp;
            if (prefs2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
            String defaultLang = prefs2.getString("default_language", "zh-CN");
            lang = defaultLang != null ? defaultLang : "zh-CN";
        }
        String titleText;
        // Only "zh-TW" and "en" match exactly. Any other value, such as "zh-CN" or "fr", shows the
        // simplified Chinese title.
        if (lang.equals("zh-TW")) {
            titleText = "未授權";
        } else if (lang.equals("en")) {
            titleText = "Unauthorized";
        } else {
            titleText = "未授权";
        }
        title.setText(titleText);
        title.setTextColor(0xFFE53935);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        TextView msg = new TextView(this);
        msg.setText(message);
        // Alpha 0xCC (about 80%) white, so the message is dimmer than the title.
        msg.setTextColor(0xCCFFFFFF);
        msg.setTextSize(16);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, 32, 0, 0);
        layout.addView(msg);

        setContentView(layout);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the user cannot leave the page. Every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
