/*
 * Shows a keypad screen where a code of up to 12 digits is typed with on-screen buttons or remote
 * number keys, next to the device ID, MAC address and app name read from AppConfig.sp. onCreate
 * binds the views, localizes the labels, picks a stacked or side-by-side layout from the screen
 * width in dp, wires the click and touch listeners, then launches RedeemRequestBlock in a
 * main-thread coroutine scope. Digits flow through appendDigit into inputCode and
 * refreshCodeDisplay, and both that path and onKeyDown refuse digits while startCountdown has set
 * countingDown. onDestroy cancels the scope and clears mainHandler, so no coroutine or pending
 * countdown tick outlives the screen.
 */
package top.fenvevik.mytv.legacy.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.MainCoroutineDispatcher;
import top.fenvevik.mytv.legacy.R;

import unnamed.AppConfig;
import unnamed.CountdownTick;
import unnamed.InitialLayoutRunnable;
import unnamed.KeypadClickListener;
import unnamed.LocaleStrings;
import unnamed.NetworkUtils;
import unnamed.PressFeedbackListener;
import unnamed.RedeemBackClick;
import unnamed.RedeemRequestBlock;

/**
 * 授权码输入界面
 *
 * 通过数字按钮或遥控器数字键输入最多12位数字授权码。
 */
public final class RedeemCodeActivity extends Activity {

    /**
     * Built from the main dispatcher plus its own Job, so every coroutine launched here runs on
     * the UI thread and all of them are cancelled together in onDestroy.
     */
    public final CoroutineScope scope;
    /**
     * Bound to the main looper; it carries the delayed countdown ticks, and its queue is emptied
     * in onDestroy.
     */
    public final Handler mainHandler;
    public TextView codeDisplay;
    public TextView deviceIdText;
    public TextView macAddressText;
    public TextView accountText;
    public TextView statusText;
    public TextView messageText;
    public TextView appNameText;
    public TextView contactInfoText;
    /**
     * The digits typed so far, capped at 12 characters; it starts empty, so refreshCodeDisplay
     * shows the prompt at first.
     */
    public String inputCode;
    public int retryCount;
    /**
     * Seconds left in the input lockout; startCountdown sets it to 60.
     */
    public int countdownSeconds;
    /**
     * While this is true, both appendDigit and onKeyDown ignore digits.
     */
    public boolean countingDown;
    public boolean paused;

    public RedeemCodeActivity() {
        super();
        CoroutineDispatcher dispatcher = Dispatchers.getDefault();
        MainCoroutineDispatcher mainDispatcher = Dispatchers.getMain();
        CompletableJob job = JobKt.Job(null);
        scope = CoroutineScopeKt.CoroutineScope(
                mainDispatcher.plus(
                        job));
        mainHandler = new Handler(Looper.getMainLooper());
        inputCode = "";
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_redeem_code);

        // 返回按钮
        View backBtn = findViewById(R.id.btn_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new RedeemBackClick(this));
        }

        // 绑定视图
        codeDisplay = findViewById(R.id.redeem_code_display);
        deviceIdText = findViewById(R.id.redeem_device_id);
        macAddressText = findViewById(R.id.redeem_mac_address);
        accountText = findViewById(R.id.redeem_account);
        statusText = findViewById(R.id.redeem_status);
        messageText = findViewById(R.id.redeem_message);
        appNameText = findViewById(R.id.redeem_app_name);
        contactInfoText = findViewById(R.id.redeem_contact_info);

        // 从 SP 读取应用名称
        String appName = (String) AppConfig.sp.getString("app_name", "MyTV");
        appNameText.setText(appName != null ? appName : "MyTV");

        // 设备信息标签多语言
        TextView deviceInfoLabel = findViewById(R.id.redeem_device_info_label);
        if (deviceInfoLabel != null) {
            // Language is resolved in this order: a non-empty app_language, then default_language,
            // then zh-CN. Any value other than zh-TW or en gets the simplified Chinese text, and
            // the same resolution is repeated for each button below.
            String lang = (String) AppConfig.sp.getString("app_language", "");
            if (lang == null || lang.length() == 0) {
                String defLang = (String) AppConfig.sp.getString("default_language", "zh-CN");
                lang = defLang != null ? defLang : "zh-CN";
            }
            String labelStr;
            if (lang.equals("zh-TW")) labelStr = "設備信息";
            else if (lang.equals("en")) labelStr = "Device Info";
            else labelStr = "设备信息";
            deviceInfoLabel.setText(labelStr);
        }

        // 按钮多语言
        Button btnDelete = findViewById(R.id.btn_delete);
        if (btnDelete != null) {
            String lang = (String) AppConfig.sp.getString("app_language", "");
            if (lang == null || lang.length() == 0) {
                String defLang = (String) AppConfig.sp.getString("default_language", "zh-CN");
                lang = defLang != null ? defLang : "zh-CN";
            }
            String deleteText;
            if (lang.equals("zh-TW")) deleteText = "刪除";
            else if (lang.equals("en")) deleteText = "Delete";
            else deleteText = "删除";
            btnDelete.setText(deleteText);
        }
        Button btnConfirm = findViewById(R.id.btn_confirm);
        if (btnConfirm != null) {
            String lang = (String) AppConfig.sp.getString("app_language", "");
            if (lang == null || lang.length() == 0) {
                String defLang = (String) AppConfig.sp.getString("default_language", "zh-CN");
                lang = defLang != null ? defLang : "zh-CN";
            }
            String confirmText;
            if (lang.equals("zh-TW")) confirmText = "確認";
            else if (lang.equals("en")) confirmText = "Confirm";
            else confirmText = "确认";
            btnConfirm.setText(confirmText);
        }

        // Uses the same prompt that refreshCodeDisplay shows when inputCode is empty.
        codeDisplay.setText(LocaleStrings.localized("请输入授权码", "請輸入授權碼", "Enter redeem code"));

        // 显示设备ID
        String androidId = (String) AppConfig.sp.getString("android_id", "");
        // Only the first 16 characters of the stored Android ID are shown; a missing value shows
        // an empty ID after the label.
        String s = StringsKt.take(androidId != null ? androidId : "", 16);
        deviceIdText.setText(LocaleStrings.localized(
                "设备ID: " + s,
                "設備ID: " + s,
                "Device ID: " + s));

        // 显示MAC地址
        String mac = NetworkUtils.getMacAddress(this);
        // An empty MAC string is shown as a dash, and the zh-CN and zh-TW labels are identical.
        macAddressText.setText(LocaleStrings.localized(
                "MAC地址: " + (mac.length() > 0 ? mac : "-"),
                "MAC地址: " + (mac.length() > 0 ? mac : "-"),
                "MAC: " + (mac.length() > 0 ? mac : "-")));

        // 根据屏幕宽度自适应布局
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density. For example, 1920 px at density 2.0 is 960 dp
        // and takes the side-by-side branch, while 1080 px at density 3.0 is 360 dp and stacks
        // vertically.
        float screenWidthDp = dm.widthPixels / dm.density;
        LinearLayout contentLayout = findViewById(R.id.redeem_content_layout);
        LinearLayout deviceInfoSection = findViewById(R.id.device_info_section);

        if (screenWidthDp < 600) {
            // 小屏/手机：上下排列 + 16dp底边距
            if (contentLayout != null) contentLayout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams layoutParams = deviceInfoSection != null
                    ? deviceInfoSection.getLayoutParams()
                    : null;
            LinearLayout.LayoutParams lp = layoutParams instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) layoutParams
                    : null;
            if (lp != null) {
                lp.setMarginEnd(0);
            }
            if (lp != null) {
                // Converts 16 dp to pixels, truncating; at density 3.0 this is 48 px.
                lp.bottomMargin = (int) (16 * dm.density);
            }
            if (deviceInfoSection != null) {
                deviceInfoSection.setLayoutParams(lp);
            }
        } else {
            // TV/大屏：左右排列 + 24dp右间距 + 16dp底边距
            if (contentLayout != null) contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams layoutParams = deviceInfoSection != null
                    ? deviceInfoSection.getLayoutParams()
                    : null;
            LinearLayout.LayoutParams lp = layoutParams instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) layoutParams
                    : null;
            if (lp != null) {
                // Leaves a 24 dp gap between the device info column and the keypad; at density 2.0
                // this is 48 px.
                lp.setMarginEnd((int) (24 * dm.density));
            }
            if (lp != null) {
                lp.bottomMargin = (int) (16 * dm.density);
            }
            if (deviceInfoSection != null) {
                deviceInfoSection.setLayoutParams(lp);
            }
        }

        // 按钮触摸反馈
        Integer[] btnIds = new Integer[]{
                R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9,
                R.id.btn_delete, R.id.btn_confirm
        };
        // Every keypad button, delete and confirm included, gets the same press feedback listener;
        // any id not found in the layout is skipped.
        for (int btnId : CollectionsKt.listOf(btnIds)) {
            Button btn = findViewById(btnId);
            if (btn != null) {
                btn.setOnTouchListener(new PressFeedbackListener(2));
            }
        }

        Button btn5 = findViewById(R.id.btn_5);
        // post queues the runnable on the UI message queue, so it runs after onCreate has returned
        // rather than inline.
        btn5.post(new InitialLayoutRunnable(this, 0));

        // 数字按钮点击 — 直接设置监听器
        ((Button) findViewById(R.id.btn_0)).setOnClickListener(new KeypadClickListener(this, 4));
        ((Button) findViewById(R.id.btn_1)).setOnClickListener(new KeypadClickListener(this, 7));
        ((Button) findViewById(R.id.btn_2)).setOnClickListener(new KeypadClickListener(this, 8));
        ((Button) findViewById(R.id.btn_3)).setOnClickListener(new KeypadClickListener(this, 9));
        ((Button) findViewById(R.id.btn_4)).setOnClickListener(new KeypadClickListener(this, 10));
        ((Button) findViewById(R.id.btn_5)).setOnClickListener(new KeypadClickListener(this, 11));
        ((Button) findViewById(R.id.btn_6)).setOnClickListener(new KeypadClickListener(this, 0));
        ((Button) findViewById(R.id.btn_7)).setOnClickListener(new KeypadClickListener(this, 1));
        ((Button) findViewById(R.id.btn_8)).setOnClickListener(new KeypadClickListener(this, 2));
        ((Button) findViewById(R.id.btn_9)).setOnClickListener(new KeypadClickListener(this, 3));

        // 删除按钮点击
        Button deleteBtn = findViewById(R.id.btn_delete);
        deleteBtn.setOnClickListener(new KeypadClickListener(this, 5));

        // 确认按钮点击
        Button confirmBtn = findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener(new KeypadClickListener(this, 6));

        // 在协程作用域中启动任务
        RedeemRequestBlock redeemBlock = new RedeemRequestBlock(this, null);
        // Launched after every view field has been assigned. It runs on the main dispatcher and is
        // cancelled with the scope in onDestroy.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, redeemBlock);
    }

    /**
     * 按键输入：数字键追加到授权码，返回键退出
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Digit keys are consumed only when no countdown is running and fewer than 12 digits are
        // entered; otherwise they fall through to super.onKeyDown. KEYCODE_0 is 7, so key code 10
        // gives 10 − 7 = 3.
        if (!countingDown && inputCode.length() < 12 && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            int i = keyCode - KeyEvent.KEYCODE_0;
            appendDigit(String.valueOf(i));
            return true;
        }
        // finishAffinity needs API 16. It closes the whole task unless the
        // screen was opened with mytv_from = "personal", which closes only this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= 16) {
                String fromPersonal = getIntent().getStringExtra("mytv_from");
                if (!"personal".equals(fromPersonal)) {
                    finishAffinity();
                } else {
                    finish();
                }
            } else {
                finish();
            }
            // Back is always consumed here, whichever finish path ran.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 追加数字到输入框
     */
    public final void appendDigit(String digit) {
        // Repeats the checks in onKeyDown so that every caller is limited the same way; a 13th
        // digit is dropped without any message.
        if (countingDown) return;
        if (inputCode.length() < 12) {
            inputCode = inputCode + digit;
            refreshCodeDisplay();
        }

    }

    /**
     * 刷新授权码显示
     */
    public final void refreshCodeDisplay() {
        String text = inputCode.length() == 0
                ? LocaleStrings.localized("请输入授权码", "請輸入授權碼", "Enter redeem code")
                : inputCode;
        codeDisplay.setText(text);
        // Gray 0xFF666666 is used for the placeholder prompt, and white (-1) once at least one
        // digit has been entered.
        int color = inputCode.length() == 0 ? -10066330 : -1;
        codeDisplay.setTextColor(color);
    }

    /**
     * 清理协程作用域 + Handler回调
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancelling the scope's Job stops RedeemRequestBlock if it is still running, and removing
        // all callbacks drops any pending CountdownTick.
        CoroutineScopeKt.cancel(scope, null);
        mainHandler.removeCallbacksAndMessages(null);
    }

    public static final int NONE = 0;

    /**
     * Locks input for 60 seconds. It sets countingDown so that appendDigit and onKeyDown reject
     * digits, shows the countdown message in red 0xFFF44336, and schedules the first tick on
     * mainHandler one second later.
     */
    public static final void startCountdown(RedeemCodeActivity activity) {
        activity.countingDown = true;
        activity.countdownSeconds = 60;
        activity.messageText.setText(LocaleStrings.countdownMessage(60));
        activity.messageText.setTextColor(0xFFF44336);

        // 60秒倒计时定时器
        CountdownTick tickRunnable = new CountdownTick(11, activity);
        activity.mainHandler.postDelayed(tickRunnable, 1000L);
    }
}
