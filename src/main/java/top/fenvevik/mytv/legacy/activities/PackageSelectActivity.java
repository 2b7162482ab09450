/*
 * Shows the purchasable packages as a horizontal row of focusable cards for a TV remote, and leads
 * the user from a card through a pay-method dialog to a QR-code or web payment dialog. onCreate
 * binds the views and launches a loader coroutine on a main-thread scope. populatePackages builds
 * the cards and their left and right focus links, and a click or Enter on a card opens
 * showPayTypeDialog, whose buttons get click listeners built with this activity. The activity
 * keeps the shared state: packagesResult, one payDialog reused by both payment styles, one
 * countdown timer, and pendingIndex, which ties the chosen package to its card so onPaymentSuccess
 * can mark it bought. onDestroy cancels the scope, timer and job and dismisses both dialogs.
 */
package top.fenvevik.mytv.legacy.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import top.fenvevik.mytv.legacy.R;
import top.fenvevik.mytv.legacy.data.Package;
import top.fenvevik.mytv.legacy.data.PackagesResult;
import top.fenvevik.mytv.legacy.data.PayType;

import unnamed.AppConfig;
import unnamed.BackFocusListener;
import unnamed.LocaleStrings;
import unnamed.LoadingWebViewClient;
import unnamed.PackageClickListener;
import unnamed.PackageLoader;
import unnamed.PayCountDownTimer;
import unnamed.QrCodePollTask;
import unnamed.QrDismissListener;
import unnamed.WebPayDismissListener;
import unnamed.WebViewCompat21;

/**
 * 套餐选择Activity（支付逻辑）
 * 功能：
 * 1. 展示套餐列表
 * 2. 支付方式选择与扫码支付
 * 3. 设备指纹脱敏显示
 * 4. 剩余天数显示
 * 5. 电视遥控器焦点处理
 */
public final class PackageSelectActivity extends Activity {

    // UI组件
    public TextView btnBack, tvDeviceId, tvRemainingDays;
    public HorizontalScrollView packageScrollView;
    /**
     * Holds one inflated card per package, in list order; populatePackages clears it before
     * refilling, so repeated calls never stack cards.
     */
    public LinearLayout packageContainer;

    // 数据
    public PackagesResult packagesResult;

    // 协程作用域（主线程 + SupervisorJob）
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(
            Dispatchers.getMain().plus(SupervisorKt.SupervisorJob(null)));
    /**
     * Bound to the main looper, so the delayed finish posted by onPaymentSuccess runs on the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 支付相关
    public CountDownTimer countDownTimer;
    /**
     * Cancelled in onDestroy when set; nothing in this class assigns it.
     */
    public Job job;
    /**
     * Each show method dismisses the previous dialog before replacing this reference, so only one
     * payment dialog is kept.
     */
    public Dialog payDialog; // 二维码和WebView共用的Dialog
    public Dialog payTypeDialog; // 支付方式选择对话框
    /**
     * Index into packagesResult's package list of the package whose pay-type dialog was last
     * requested, or -1; onPaymentSuccess uses it to pick the card in itemViews, so both lists must
     * keep the same order.
     */
    public int pendingIndex = -1;

    // 焦点状态
    public final List<View> itemViews = new ArrayList<>();
    /**
     * Index of the card that last gained focus; it keeps its value when focus moves off the cards,
     * so the Enter handler first checks that the focused view is a card.
     */
    public int focusedIndex;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById returns null until the
        // views exist.
        setContentView(R.layout.activity_package_select);

        initViews();
        // The loader runs in scope on the main dispatcher and is given this activity and null;
        // onCreate does not wait for it.
        loadPackages();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        tvDeviceId = findViewById(R.id.tv_device_id);
        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        packageScrollView = findViewById(R.id.package_scroll_view);
        packageContainer = findViewById(R.id.package_container);

        // 返回按钮
        btnBack.setOnClickListener(v -> finish());
        btnBack.setOnFocusChangeListener(new BackFocusListener());

        // 设备指纹显示（脱敏）
        String deviceId = AppConfig.sp.getString("android_id", "");
        // A null preference falls back to empty, and take keeps at most 16 characters: a
        // 20-character id shows its first 16, a 10-character id is shown whole, and an empty one
        // leaves the view blank.
        tvDeviceId.setText(StringsKt.take(deviceId != null ? deviceId : "", 16));

        // 剩余天数 - 暂时显示为--
        tvRemainingDays.setText("--");
    }

    private void loadPackages() {
        PackageLoader packageLoader = new PackageLoader(this, null);
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, packageLoader);
    }

    /**
     * Rebuilds the card row from packages and must run on the main thread because it touches
     * views. An empty list leaves the row empty and requests no focus.
     */
    public void populatePackages(List<Package> packages) {
        packageContainer.removeAllViews();
        itemViews.clear();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int index = 0; index < packages.size(); index++) {
            Package pkg = packages.get(index);
            // Passing the container with attachToRoot false gives the card the container's layout
            // params without adding it; the card is added only after it gets its id.
            View card = inflater.inflate(R.layout.item_package_card, packageContainer, false);

            // 设置套餐名称
            TextView tvName = card.findViewById(R.id.package_name);
            tvName.setText(pkg.getName());

            // 设置描述
            TextView tvDesc = card.findViewById(R.id.package_description);
            tvDesc.setText(pkg.getDescription() != null ? pkg.getDescription() : "");
            // Null and empty descriptions both use GONE, so the hidden view takes no space in the
            // card.
            tvDesc.setVisibility(pkg.getDescription() != null && !pkg.getDescription().isEmpty()
                    ? View.VISIBLE : View.GONE);

            // 设置有效期（整数天，无小数）
            TextView tvDays = card.findViewById(R.id.package_days_label);
            int days = pkg.getDays();
            // The simplified and traditional Chinese strings are identical here; only English
            // differs.
            tvDays.setText(LocaleStrings.localized("使用期限：" + days + " 天", "使用期限：" + days + " 天",
                    "Valid: " + days + " days"));

            // 设置价格
            TextView tvPrice = card.findViewById(R.id.package_price);
            tvPrice.setText("¥" + pkg.getPrice());

            // 设置原价（加删除线）
            TextView tvOriginal = card.findViewById(R.id.package_original_price);
            // Prices are compared as strings: an original of "30" against a price of "30" is
            // hidden, but "30.00" against "30" still shows with a strikethrough.
            if (pkg.getOriginalPrice() != null && !pkg.getOriginalPrice().isEmpty()
                    && !pkg.getOriginalPrice().equals(pkg.getPrice())) {
                String originalPrice = pkg.getOriginalPrice();
                tvOriginal.setText(LocaleStrings.localized("原价：¥" + originalPrice, "原價：¥" + originalPrice,
                        "Original: ¥" + originalPrice));
                // ORing keeps the existing paint flags and only adds the strikethrough bit.
                tvOriginal.setPaintFlags(tvOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvOriginal.setVisibility(View.VISIBLE);
            } else {
                tvOriginal.setVisibility(View.GONE);
            }

            // 生成特权列表
            LinearLayout featuresContainer = card.findViewById(R.id.features_container);
            featuresContainer.removeAllViews();
            List<String> features = pkg.getFeatures();
            // When a package lists no features, two localized default lines are shown instead, so
            // no card has an empty feature list.
            if (features.isEmpty()) {
                features = Arrays.asList(
                        LocaleStrings.localized("全部频道解锁", "全部頻道解鎖", "All channels unlocked"),
                        LocaleStrings.localized("高清画质播放", "高清畫質播放", "HD playback")
                );
            }
            for (String feature : features) {
                // 创建包含✓和文字的横向布局
                LinearLayout featureItem = new LinearLayout(this);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Converts 8 dp to pixels; at a density of 1.5 this is 12 px, and the int cast
                // drops any fraction.
                itemParams.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
                featureItem.setLayoutParams(itemParams);
                featureItem.setOrientation(LinearLayout.HORIZONTAL);
                featureItem.setGravity(android.view.Gravity.CENTER_VERTICAL);

                // ✓ 符号
                TextView checkMark = new TextView(this);
                checkMark.setText("✓");
                checkMark.setTextColor(0xFF4CAF50);
                checkMark.setTextSize(14);
                LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                checkParams.setMargins(0, 0, (int) (8 * getResources().getDisplayMetrics().density), 0);
                checkMark.setLayoutParams(checkParams);

                // 特权文字
                TextView featureText = new TextView(this);
                featureText.setText(feature);
                featureText.setTextColor(0xFFCCCCCC);
                featureText.setTextSize(14);

                featureItem.addView(checkMark);
                featureItem.addView(featureText);
                featuresContainer.addView(featureItem);
            }

            // 设置焦点
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);

            // 焦点监听：记录当前选中的卡片索引
            final int currentIndex = index;
            // Only gaining focus updates focusedIndex; losing focus leaves the last value in
            // place.
            card.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    focusedIndex = currentIndex;
                }
            });

            // 点击/确认弹出支付方式选择
            card.setOnClickListener(v -> showPayTypeDialog(pkg));

            // 设置左侧焦点导航
            if (index > 0) {
                // The previous card already got its generated id in the prior pass, so this link
                // is valid; right-hand links wait for the second loop because the next card has no
                // id yet.
                card.setNextFocusLeftId(itemViews.get(index - 1).getId());
            }

            // 为每个卡片生成唯一ID以供导航使用
            card.setId(View.generateViewId());
            packageContainer.addView(card);
            itemViews.add(card);
        }

        // 设置右侧焦点导航
        for (int index = 0; index < itemViews.size() - 1; index++) {
            View item = itemViews.get(index);
            View next = itemViews.get(index + 1);
            // With three cards this links 0 to 1 and 1 to 2; the last card gets no right link and
            // uses the default focus search.
            item.setNextFocusRightId(next.getId());
        }

        // 默认选中第一个
        if (!itemViews.isEmpty()) {
            // Focusing the first card gives the remote a starting point; without it no card may be
            // focused until the user presses a key.
            itemViews.get(0).requestFocus();
        }
    }

    /**
     * 显示支付方式选择对话框（电视友好设计）
     */
    public void showPayTypeDialog(final Package pkg) {
        // 记录当前选中的套餐索引，用于支付成功后禁用购买按钮
        pendingIndex = packagesResult != null && packagesResult.getPackages() != null
                ? packagesResult.getPackages().indexOf(pkg) : -1;

        // 获取后端支持的支付方式
        if (packagesResult == null || packagesResult.getPayTypes() == null) {
            // pendingIndex is already updated above, so it records the chosen package even when
            // the dialog does not open here.
            return;
        }

        List<PayType> payTypes = packagesResult.getPayTypes();

        // 如果没有支持的支付方式，提示用户
        if (payTypes.isEmpty()) {
            // The language comes from app_language, then default_language, then zh-CN; only zh-TW
            // and en have their own text, so another value such as ja gets the simplified Chinese
            // message.
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.isEmpty()) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            String msg;
            switch (lang) {
                case "zh-TW": msg = "暫無可用支付方式"; break;
                case "en": msg = "No payment methods"; break;
                default: msg = "暂无可用支付方式"; break;
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建自定义布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pay_type_select, null);

        // 设置套餐信息
        TextView tvPackageInfo = dialogView.findViewById(R.id.tv_package_info);
        tvPackageInfo.setText(pkg.getName() + " - " + pkg.getDays() + "天");

        TextView tvPrice = dialogView.findViewById(R.id.tv_price);
        tvPrice.setText("￥" + pkg.getPrice());

        // 获取按钮
        TextView btnAlipay = dialogView.findViewById(R.id.btn_alipay);
        TextView btnWechat = dialogView.findViewById(R.id.btn_wechat);
        TextView btnQqpay = dialogView.findViewById(R.id.btn_qqpay);

        // 根据后端支付方式动态显示按钮
        boolean hasAlipay = false;
        // Each flag is true when at least one pay type has exactly that type string; the match is
        // case-sensitive, so "Alipay" would not count as alipay.
        for (PayType payType : payTypes) {
            if ("alipay".equals(payType.getType())) {
                hasAlipay = true;
                break;
            }
        }
        boolean hasWechat = false;
        for (PayType payType : payTypes) {
            if ("wechat".equals(payType.getType())) {
                hasWechat = true;
                break;
            }
        }
        boolean hasQqpay = false;
        for (PayType payType : payTypes) {
            if ("qqpay".equals(payType.getType())) {
                hasQqpay = true;
                break;
            }
        }

        // GONE buttons take no space and cannot receive focus or clicks.
        btnAlipay.setVisibility(hasAlipay ? View.VISIBLE : View.GONE);
        btnWechat.setVisibility(hasWechat ? View.VISIBLE : View.GONE);
        btnQqpay.setVisibility(hasQqpay ? View.VISIBLE : View.GONE);

        // 收集可见的按钮用于焦点管理
        List<TextView> visibleBtns = new ArrayList<>();
        // Kept in the fixed order alipay, wechat, qqpay, which the up and down chain below
        // follows.
        if (hasAlipay) visibleBtns.add(btnAlipay);
        if (hasWechat) visibleBtns.add(btnWechat);
        if (hasQqpay) visibleBtns.add(btnQqpay);

        // 设置焦点导航
        for (int i = 0; i < visibleBtns.size(); i++) {
            if (i > 0) {
                // Links each visible button up to the one before and down to the one after,
                // skipping hidden ones; with only wechat and qqpay shown, wechat goes down to
                // qqpay and has no up link.
                visibleBtns.get(i).setNextFocusUpId(visibleBtns.get(i - 1).getId());
            }
            if (i < visibleBtns.size() - 1) {
                visibleBtns.get(i).setNextFocusDownId(visibleBtns.get(i + 1).getId());
            }
        }

        // 创建对话框
        if (payTypeDialog != null) {
            // Dismissing the old dialog before building a new one keeps repeated clicks from
            // stacking pay-type dialogs.
            payTypeDialog.dismiss();
        }
        payTypeDialog = new Dialog(this, R.style.NoFrameDialog);
        payTypeDialog.setContentView(dialogView);
        payTypeDialog.setCancelable(true);
        // The window is adjusted after show, and setLayout makes it wrap its content rather than
        // use the theme's default size.
        payTypeDialog.show();

        // 设置对话框属性
        android.view.Window window = payTypeDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setLayout(
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT
            );
        }

        // 设置点击事件
        btnAlipay.setOnClickListener(new PackageClickListener(this, pkg, 0));
        // Codes 0, 1 and 2 go with alipay, wechat and qqpay; hidden buttons also get listeners,
        // but GONE views receive no clicks.
        btnWechat.setOnClickListener(new PackageClickListener(this, pkg, 1));
        btnQqpay.setOnClickListener(new PackageClickListener(this, pkg, 2));

        // 默认焦点给第一个可见的按钮
        if (!visibleBtns.isEmpty()) {
            // Focus starts on the first visible button in the fixed order, so with alipay hidden
            // it lands on wechat.
            visibleBtns.get(0).requestFocus();
        }
    }

    /**
     * 显示二维码支付对话框
     */
    public void showQrCodePayDialog(Package pkg, String qrCodeUrl, String orderNo, String price) {
        // 加载二维码布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_qrcode_pay, null);

        // 设置标题
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(LocaleStrings.localized("扫码支付", "掃碼支付", "Scan to Pay"));

        // 设置套餐信息
        TextView tvPackageInfo = dialogView.findViewById(R.id.tv_package_info);
        tvPackageInfo.setText(pkg.getName() + " - " + pkg.getDays() + "天");

        // 设置价格
        TextView tvPriceText = dialogView.findViewById(R.id.tv_price);
        tvPriceText.setText("￥" + price);

        // 设置订单号
        TextView tvOrderNo = dialogView.findViewById(R.id.tv_order_no);
        tvOrderNo.setText(LocaleStrings.localized("订单号：", "訂單號：", "Order: ") + orderNo);

        // 获取 UI 组件引用
        ImageView ivQrCode = dialogView.findViewById(R.id.iv_qrcode);
        View loadingContainer = dialogView.findViewById(R.id.loading_container);
        View errorContainer = dialogView.findViewById(R.id.error_container);
        TextView tvCountDown = dialogView.findViewById(R.id.tv_countdown);

        // 隐藏支付方式选择按钮（直接显示二维码）
        View btnAlipay = dialogView.findViewById(R.id.btn_alipay);
        // The QR layout may lack these buttons, so each lookup is checked for null before it is
        // hidden.
        if (btnAlipay != null) btnAlipay.setVisibility(View.GONE);
        View btnWechat = dialogView.findViewById(R.id.btn_wechat);
        if (btnWechat != null) btnWechat.setVisibility(View.GONE);
        View btnQqpay = dialogView.findViewById(R.id.btn_qqpay);
        if (btnQqpay != null) btnQqpay.setVisibility(View.GONE);
        // 隐藏支付方式选择区（找到父容器）
        View alipayBtn = dialogView.findViewById(R.id.btn_alipay);
        // Hiding the parent removes the whole row that holds the pay-method buttons, not only the
        // alipay button.
        if (alipayBtn != null && alipayBtn.getParent() != null) {
            ViewParent parent = alipayBtn.getParent();
            if (parent instanceof View) ((View)parent).setVisibility(View.GONE);
        }

        // 启动二维码加载任务
        QrCodePollTask qrCodePollTask = new QrCodePollTask(
                loadingContainer,
                errorContainer,
                ivQrCode,
                dialogView,
                qrCodeUrl,
                null
        );
        // The poll task gets the loading, error and image views, the dialog view and the URL; it
        // runs in scope, so it is cancelled with the scope in onDestroy.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, qrCodePollTask);

        // 启动倒计时
        if (countDownTimer != null) countDownTimer.cancel();
        // Cancelling the previous timer first leaves only one countdown running and writing into a
        // countdown view.
        countDownTimer = new PayCountDownTimer(tvCountDown, this);
        countDownTimer.start();

        // 创建对话框
        if (payDialog != null) payDialog.dismiss();
        // Dismissing the previous payment dialog also runs its dismiss listener before the new
        // dialog replaces it.
        payDialog = new Dialog(this, R.style.NoFrameDialog);
        payDialog.setContentView(dialogView);
        payDialog.setCancelable(true);
        payDialog.setOnDismissListener(new QrDismissListener(this));
        payDialog.show();

        // 设置对话框大小 - 响应式 (电视竖屏适配)
        android.view.Window window = payDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.getDecorView().setPadding(0, 0, 0, 0);

            // 使用屏幕百分比适配不同分辨率
            android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            // 宽度占70%，高度占92%（确保完整显示）
            int dialogWidth = (int) (screenWidth * 0.70);
            // On a 1920 by 1080 screen this gives 1344 by 993 pixels, since the int cast drops the
            // 0.6 of 993.6.
            int dialogHeight = (int) (screenHeight * 0.92);

            window.setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * 显示WebView支付对话框
     */
    public void showWebPayDialog(Package pkg, String payUrl, String orderNo, String price) {
        // 加载WebView支付布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_webview_pay, null);

        // 设置标题
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(pkg.getName() + " - " + LocaleStrings.localized("扫码支付", "掃碼支付", "Scan to Pay"));

        // 设置金额
        TextView tvAmount = dialogView.findViewById(R.id.tv_amount);
        tvAmount.setText("￥" + price);

        // 设置订单号
        TextView tvOrderNo = dialogView.findViewById(R.id.tv_order_no);
        tvOrderNo.setText(LocaleStrings.localized("订单号：", "訂單號：", "Order: ") + orderNo);

        // 设置WebView
        WebView webView = dialogView.findViewById(R.id.webview);
        View loadingContainer = dialogView.findViewById(R.id.loading_container);
        TextView tvCountDown = dialogView.findViewById(R.id.tv_countdown);

        android.webkit.WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the loaded pay page; wide viewport with
        // overview mode fits a wide page into the dialog, and zoom works without showing on-screen
        // controls.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        // WebViewCompat21.configure is only called on API 21 or higher, so older devices never
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebViewCompat21.configure(settings);
        }

        // Every page loaded in this WebView sees this fixed mobile Chrome user agent instead of
        // the WebView default.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");

        // The client gets the loading container; the WebChromeClient is plain and adds no custom
        // behavior.
        webView.setWebViewClient(new LoadingWebViewClient(loadingContainer));
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(payUrl);

        // 启动倒计时
        if (countDownTimer != null) countDownTimer.cancel();
        // As in the QR dialog, any running countdown is cancelled before this one starts.
        countDownTimer = new PayCountDownTimer(tvCountDown, this);
        countDownTimer.start();

        // 创建对话框
        if (payDialog != null) payDialog.dismiss();
        payDialog = new Dialog(this, R.style.NoFrameDialog);
        payDialog.setContentView(dialogView);
        payDialog.setCancelable(true);
        // The dismiss listener gets this activity and the WebView of this dialog.
        payDialog.setOnDismissListener(new WebPayDismissListener(this, webView));
        payDialog.show();

        // 设置对话框大小 - 响应式 (电视竖屏适配)
        android.view.Window window = payDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.getDecorView().setPadding(0, 0, 0, 0);

            // 使用屏幕百分比适配不同分辨率
            android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            // 宽度占70%，高度占92%（确保完整显示）
            int dialogWidth = (int) (screenWidth * 0.70);
            int dialogHeight = (int) (screenHeight * 0.92);

            // The same 70 percent by 92 percent sizing as the QR dialog keeps both payment dialogs
            // the same size.
            window.setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * Dismisses the payment dialog, which also runs its dismiss listener, shows a long toast,
     * marks the card at pendingIndex as bought, and finishes the activity two seconds later.
     */
    public void onPaymentSuccess() {
        if (payDialog != null) payDialog.dismiss();

        // 支付成功提示
        Toast.makeText(this, LocaleStrings.localized("🎉 支付成功，会员已开通！", "🎉 支付成功，會員已開通！", "🎉 Payment success, VIP activated!"), Toast.LENGTH_LONG).show();

        // 禁用相关套餐按钮
        if (pendingIndex >= 0 && pendingIndex < itemViews.size()) {
            // The range check skips -1 and any index beyond the built cards; item_package_card
            // must contain btn_buy for this lookup.
            View item = itemViews.get(pendingIndex);
            TextView btnBuy = item.findViewById(R.id.btn_buy);
            btnBuy.setText("✅ " + LocaleStrings.localized("已购买", "已購買", "Purchased"));
            btnBuy.setBackgroundColor(0xFF4CAF50);
            btnBuy.setEnabled(false);
            // Clearing clickable and focusable stops the card from opening the pay dialog again
            // and removes it from D-pad focus.
            item.setClickable(false);
            item.setFocusable(false);
        }

        // 2秒后关闭Activity
        mainHandler.postDelayed(() -> {
            // Posted to the main looper with a 2000 ms delay, so the toast and the purchased card
            // stay on screen briefly before the activity closes.
            finish();
        }, 2000);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancelling the scope cancels every coroutine launched in it, including the loader and
        // the QR poll task.
        CoroutineScopeKt.cancel(scope, null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (job != null) {
            job.cancel(null);
        }
        // Dismissing open dialogs here keeps them from outliving the activity window they belong
        // to.
        if (payDialog != null) {
            payDialog.dismiss();
        }
        if (payTypeDialog != null) {
            payTypeDialog.dismiss();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // 处理 TV 遥控器按键
        switch (keyCode) {
            // Back closes an open payment dialog first and only finishes the activity on a second
            // press; it is consumed either way.
            case KeyEvent.KEYCODE_BACK:
                // 返回键：如果支付对话框显示中，先关闭对话框
                if (payDialog != null && payDialog.isShowing()) {
                    payDialog.dismiss();
                    return true;
                }
                finish();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // 确认键：点击当前焦点的套餐
                View focused = getCurrentFocus();
                // Enter opens a dialog only when focus is on a card, so focusedIndex names that
                // card; getOrNull returns null for an index outside the package list, and the key
                // then falls through.
                if (focused != null && itemViews.contains(focused)) {
                    Package pkg = packagesResult != null && packagesResult.getPackages() != null
                            ? (Package) CollectionsKt.getOrNull(packagesResult.getPackages(), focusedIndex)
                            : null;
                    if (pkg != null) {
                        showPayTypeDialog(pkg);
                        // Returning true marks the key as handled so default Activity handling
                        // does not also act on it.
                        return true;
                    }
                }
                // Other keys, and Enter when no card matches, go to the default Activity handling.
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
