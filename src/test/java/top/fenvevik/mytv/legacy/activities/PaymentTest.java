/*
 * Drives the package-purchase and redeem-code screens as the settings screen opens them, against a
 * backend that serves files from the test's temporary folder. Each test reaches its screen through
 * fromSettings, which starts MainActivity, builds SettingsActivity, clicks one button and returns
 * the intent that click started. The package tests wait for both package rows, pick a pay type and
 * check the QR or web-page dialog, using backend.lastOrder to tie the order on screen to the one
 * the backend recorded. The redeem test types on the keypad and changes which code the backend
 * accepts between two confirms.
 */
package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import top.fenvevik.mytv.legacy.R;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends StandInTest {
    @Before
    public void serveBackendData() throws Exception {
        // A one-channel list is enough for MainActivity to load before the settings screen is
        // opened.
        serve("list.txt", "央视,#genre#\nCCTV-1,http://127.0.0.1:1/1\n");
        for (String name : new String[]{"api/get_packages.php", "api/get_user_info.php"}) {
            // The temporary folder is new for each test, so the copy below never meets an existing
            // file; Files.copy would throw if it did.
            File target = new File(folder.getRoot(), name);
            // Files.copy does not create parent folders, so the api folder must exist first.
            target.getParentFile().mkdirs();
            Files.copy(new File("stubs/data", name).toPath(), target.toPath());
        }
    }

    /** The settings screen as the menu opens it, then the screen its button opens. */
    private Intent fromSettings(int button) throws Exception {
        start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The button is clicked only once it is shown; waitFor runs the main looper in 100 ms
        // steps and fails the test after 300 tries.
        waitFor(() -> settings.findViewById(button).getVisibility() == View.VISIBLE);
        settings.findViewById(button).performClick();
        // getNextStartedActivity consumes the intent the click started and returns null if the
        // click started nothing.
        return shadowOf(settings).getNextStartedActivity();
    }

    private PackageSelectActivity packages() throws Exception {
        PackageSelectActivity screen = Robolectric.buildActivity(PackageSelectActivity.class, fromSettings(R.id.btn_buy_package)).setup().get();
        // Two rows match the two package names asserted in the first test.
        waitFor(() -> screen.itemViews.size() == 2);
        return screen;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aPackageIsOrderedByQrAndPollingShowsItUnpaidUntilPaid() throws Exception {
        PackageSelectActivity screen = packages();
        assertEquals("月度会员", text(screen.itemViews.get(0), R.id.package_name));
        assertEquals("年度会员", text(screen.itemViews.get(1), R.id.package_name));
        screen.itemViews.get(0).performClick();
        Dialog payTypes = ShadowDialog.getLatestDialog();
        // For this package the pay-type dialog hides the QQ Pay button.
        assertEquals(View.GONE, payTypes.findViewById(R.id.btn_qqpay).getVisibility());
        payTypes.findViewById(R.id.btn_alipay).performClick();
        // The QR dialog appears only after the order request returns, so the test polls for it
        // instead of checking right after the click.
        waitFor(() -> screen.payDialog != null && screen.payDialog.isShowing());
        // Taking the root view lets the later lookups search the whole QR dialog layout rather
        // than one branch of it.
        View qr = screen.payDialog.findViewById(R.id.tv_order_no).getRootView();
        assertEquals("订单号：" + backend.lastOrder(), text(qr, R.id.tv_order_no));
        // Once the QR code has loaded, the loading view is gone while the error view stays hidden.
        waitFor(() -> qr.findViewById(R.id.loading_container).getVisibility() == View.GONE);
        assertEquals(View.GONE, qr.findViewById(R.id.error_container).getVisibility());
        // The QR image is drawn as a 300-pixel-wide bitmap.
        assertEquals(300, ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap().getWidth());
        idle(3000);
        // After 3 s of looper time the prefix accepts any second from 04:50 to 04:59, so the check
        // does not hang on the exact number of ticks.
        assertTrue(text(qr, R.id.tv_countdown).startsWith("剩余时间 04:5"));
        // While the order is unpaid, the dialog stays open and polling goes on.
        assertTrue(screen.payDialog.isShowing());

        // Marking the order paid on the backend is the only change; the screen's own polling must
        // notice it, show the success toast and relabel the first row as bought.
        backend.markPaid(backend.lastOrder());
        waitFor(() -> "🎉 支付成功，会员已开通！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("✅ 已购买", text(screen.itemViews.get(0), R.id.btn_buy));
    }

    @Test
    public void aWebPayTypeOpensThePayPage() throws Exception {
        PackageSelectActivity screen = packages();
        // The second package with WeChat Pay takes the web-page path instead of the QR path.
        screen.itemViews.get(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_wechat).performClick();
        waitFor(() -> screen.payDialog != null && screen.payDialog.isShowing());
        WebView page = screen.payDialog.findViewById(R.id.webview);
        // The web view loads the backend's pay page for the order just created, at /pay/ followed
        // by the order number.
        assertEquals(backend.url("/pay/" + backend.lastOrder()), shadowOf(page).getLastLoadedUrl());
        // The amount label sits in the same dialog as the web view, hence the lookup from its root
        // view.
        assertEquals("￥128.00", text(page.getRootView(), R.id.tv_amount));
    }

    @Test
    public void aTypedCodeIsSentAndRefusedUnlessTheBackendAcceptsIt() throws Exception {
        RedeemCodeActivity screen = Robolectric.buildActivity(RedeemCodeActivity.class, fromSettings(R.id.btn_redeem)).setup().get();
        // With nothing typed, confirm sets the prompt message at once, without a request, so no
        // waitFor is needed.
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入授权码", screen.messageText.getText().toString());
        // Each keypad click appends one digit, giving "123".
        for (int id : new int[]{R.id.btn_1, R.id.btn_2, R.id.btn_3}) screen.findViewById(id).performClick();
        assertEquals("123", screen.codeDisplay.getText().toString());
        screen.findViewById(R.id.btn_confirm).performClick();
        // The backend refuses "123", and the refusal arrives asynchronously.
        waitFor(() -> screen.messageText.getText().toString().equals("授权码无效"));

        // From here the backend accepts "1234" and grants 30 days.
        backend.acceptCode("1234", 30);
        screen.findViewById(R.id.btn_4).performClick();
        // Delete removes the last digit, so 1234 becomes 123, and the next 4 makes 1234 again.
        screen.findViewById(R.id.btn_delete).performClick();
        screen.findViewById(R.id.btn_4).performClick();
        assertEquals("1234", screen.codeDisplay.getText().toString());
        screen.findViewById(R.id.btn_confirm).performClick();
        // The status text shows the 30 days the backend granted.
        waitFor(() -> screen.statusText.getText().toString().equals("30 天"));
        assertNotNull(screen.accountText.getText());
    }
}
