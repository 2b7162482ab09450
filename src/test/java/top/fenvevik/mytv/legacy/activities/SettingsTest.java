/*
 * Opens SettingsActivity the way a user does, with the menu key on MainActivity, and checks that
 * its rows change prefs, labels, toasts and AppConfig statics. @Before serves a channel list and
 * copies the package, user-info, region-list and update files into the served folder. Some rows
 * work only on local state, while the VIP days, region, update and X5 rows depend on backend
 * replies, so those tests wait through waitFor. The region test destroys the first MainActivity
 * and opens settings again to check which values come back from prefs.
 */
package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import top.fenvevik.mytv.legacy.R;
import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTest {
    @Before
    public void serveBackendData() throws Exception {
        serve("list.txt", "央视,#genre#\nCCTV-1,http://127.0.0.1:1/1\n");
        for (String name : new String[]{"api/get_packages.php", "api/get_user_info.php", "api/get_region_list.php",
                "config/update.json", "update/mytv-9.9.9.apk"}) {
            File target = new File(folder.getRoot(), name);
            target.getParentFile().mkdirs();
            // REPLACE_EXISTING overwrites a file that already exists at the target instead of
            // throwing.
            Files.copy(new File("stubs/data", name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens the settings screen as users do: the menu key on the main screen. */
    private SettingsActivity openSettings() throws Exception {
        MainActivity main = start();
        // The menu key must start SettingsActivity, and the intent is checked before the screen is
        // built from it.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void togglesAndCyclesChangeTheirPrefAndText() throws Exception {
        SettingsActivity settings = openSettings();
        // Boot launch starts off. One click stores true and switches the label to on.
        assertEquals("关", text(settings, R.id.setting_boot));
        settings.findViewById(R.id.setting_boot_item).performClick();
        assertTrue(prefs.getBoolean("boot_launch", false));
        assertEquals("开", text(settings, R.id.setting_boot));

        settings.findViewById(R.id.setting_source_item).performClick();
        // One click on the source row stores a cache time of 2 hours, 2 × 3,600,000 = 7,200,000
        // ms.
        assertEquals(2 * 3600000L, prefs.getLong("source_cache_time", 0));

        // With player_type set to 3 before the click, one click stores 1.
        prefs.edit().putInt("player_type", 3).commit();
        settings.findViewById(R.id.setting_player_item).performClick();
        assertEquals(1, prefs.getInt("player_type", -1));

        settings.findViewById(R.id.setting_timeout_line_item).performClick();
        // One click on the line-timeout row stores 10, and its label begins with 10.
        assertEquals(10, prefs.getInt("play_timeout_switch_line", 0));
        assertTrue(text(settings, R.id.setting_timeout_line).startsWith("10"));

        settings.findViewById(R.id.setting_cache_item).performClick();
        assertEquals("缓存已清理，重启后生效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageAndThemeApply() throws Exception {
        SettingsActivity settings = openSettings();
        // The language row stores zh-TW and confirms the switch with a toast in Traditional
        // Chinese.
        settings.findViewById(R.id.setting_language_item).performClick();
        assertEquals("zh-TW", prefs.getString("app_language", ""));
        assertEquals("語言已切換為繁體中文", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.setting_theme_item).performClick();
        assertEquals("classic", prefs.getString("ui_theme", ""));
        // Besides storing "classic", the theme row raises the static AppConfig.themeChanged flag.
        assertTrue(AppConfig.themeChanged);
    }

    @Test
    public void vipDaysComeFromTheBackendOrShowTheError() throws Exception {
        SettingsActivity settings = openSettings();
        // The VIP days come from the user-info reply copied in @Before.
        waitFor(() -> text(settings, R.id.setting_vip_days).equals("12 天"));
        // Pointing the static backend URL at port 1 makes the next screen's request fail, so it
        // shows the network error text.
        AppConfig.backendUrl = "http://127.0.0.1:1";
        SettingsActivity offline = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> text(offline, R.id.setting_vip_days).equals("网络错误"));
    }

    @Test
    public void theRegionDialogSavesAChoiceThatOutlivesTheProcess() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.setting_region_select_item).performClick();
        // The region dialog opens only after the region list arrives, so the test waits until the
        // latest dialog is an AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_region)).setSelection(1);
        // Spinner entry 1 is Shanghai Telecom, and confirming writes it to the current-region
        // label.
        dialog.findViewById(R.id.btn_region_confirm).performClick();
        assertEquals("上海 电信", text(settings, R.id.setting_region_current));

        // A new process: the statics start empty, the prefs stay.
        AppConfig.selectedRegion = "";
        AppConfig.selectedIsp = "";
        // Destroying the first MainActivity lets openSettings start a new one, which must rebuild
        // the label from prefs in the "当前：" format.
        controller.pause().stop().destroy();
        assertEquals("当前：上海 - 电信", text(openSettings(), R.id.setting_region_current));
    }

    @Test
    public void aNewerUpdateIsOfferedDownloadedAndInstalled() throws Exception {
        // 256 bytes holding the values 0 to 255 replace the served APK, so the downloaded file can
        // be compared byte for byte.
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) i;
        Files.write(new File(folder.getRoot(), "update/mytv-9.9.9.apk").toPath(), binary);
        SettingsActivity settings = openSettings();
        // Section 4 is the one holding the update row.
        settings.showSection(4);
        // The label names version 9.9.9 from the update config.
        waitFor(() -> text(settings, R.id.setting_update).equals("发现新版本 9.9.9"));
        settings.findViewById(R.id.setting_update_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button row is the third child of the custom view's first child, and the second
        // button in it is "update now". Any change to the dialog's layout breaks these indexes.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(2);
        Button updateNow = (Button) buttons.getChildAt(1);
        assertEquals("立即更新", updateNow.getText().toString());
        updateNow.performClick();
        // The download is saved in the cache folder under a name built from the version.
        File apk = new File(settings.getCacheDir(), "mytv_update_9.9.9.apk");
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // take it on the next line.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent install = shadowOf(settings).getNextStartedActivity();
        // The install intent carries the APK MIME type, and the saved file must equal the served
        // bytes.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(binary, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void theX5AndTbsDebugRowsOpenAndReport() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.btn_download_x5).performClick();
        // The X5 download reports failure code 120 in its status text, and the downloading flag
        // must be cleared afterwards.
        waitFor(() -> text(settings, R.id.x5_download_status).equals("下载失败(120)"));
        assertTrue(!settings.xWebDownloading);
        settings.findViewById(R.id.btn_tbs_debug).performClick();
        Intent debug = shadowOf(settings).getNextStartedActivity();
        assertEquals(TbsDebugActivity.class.getName(), debug.getComponent().getClassName());
        TbsDebugActivity screen = Robolectric.buildActivity(TbsDebugActivity.class, debug).setup().get();
        // The debug screen starts with its loading view hidden and its web view already created.
        assertEquals(View.GONE, screen.loadingContainer.getVisibility());
        assertNotNull(screen.webView);
    }
}
