/*
 * Pins down Player's static helpers and SettingsActivity's version comparison. It covers the
 * engine order read from the player_order setting, header lines, playlist detection and segment
 * address resolution.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.fenvevik.mytv.legacy.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    @Test
    public void engineOrderSkipsTheSystemPlayerOnNewSystemsAndDropsUnknownNames() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig.sp.edit().putString("player_order", " exo, system ,vlc,foo,ijk").commit();
        // Names are trimmed, foo is dropped and system is absent, leaving exo 3, vlc 2 and ijk 1
        // in the given order.
        assertEquals(Arrays.asList(3, 2, 1), Player.getPlayerOrder());
        AppConfig.sp.edit().putString("player_order", "  ").commit();
        // A blank setting falls back to ijk, exo, vlc and then system (1, 3, 2, 0), which still
        // includes the system engine.
        assertEquals(Arrays.asList(1, 3, 2, 0), Player.getPlayerOrder());
    }

    @Test
    public void headerLinesAndPlaylistAddresses() throws Exception {
        // Each line splits at its first colon and both sides are trimmed; lines with no colon or
        // an empty name are dropped, and later colons stay in the value.
        assertEquals("{Referer=https://a/, X-Id=1:2}", Player.parseHeaderLines(" Referer: https://a/ \nbad line\n:x\nX-Id: 1:2\n").toString());
        assertTrue(Player.isM3u8Playlist("\n  #EXTM3U\n"));
        assertFalse(Player.isM3u8Playlist("<html>"));
        URL base = new URL("http://h/live/index.m3u8?t=1");
        // A relative URI is trimmed and resolved against the playlist's folder, so the base query
        // t=1 is not carried over.
        assertEquals("http://h/live/seg1.ts", Player.resolvePlaylistUri(" seg1.ts ", base));
        // A relative relay link with a url parameter resolves to the address inside it.
        assertEquals("https://cdn/x.ts", Player.resolvePlaylistUri("relay.php?url=https://cdn/x.ts", base));
        assertEquals("https://other/y.ts", Player.resolvePlaylistUri("https://other/y.ts", base));
    }

    @Test
    public void versionsCompareByNumberedParts() {
        // Parts compare as numbers, so 10 beats 9, and a missing part equals 0; v2 ranks below
        // 1.4.6, so the v is not skipped.
        assertTrue(SettingsActivity.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, SettingsActivity.compareVersions("1.2", "1.2.0"));
        assertTrue(SettingsActivity.compareVersions("1.4.6", "v2") > 0);
    }
}
