/*
 * Checks the channel-list parser on its two input kinds: an M3U playlist grouped by group-title,
 * and a plain text list of name,address lines under header lines marked #genre#.
 */
package top.fenvevik.mytv.legacy.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ChannelParserTest {
    @Test
    public void m3uGroupsByGroupTitleAndJoinsLinesOfOneName() {
        // Both CCTV-1 entries share one name, so they become a single channel whose address list
        // keeps both URLs in file order.
        ChannelList list = ChannelParser.INSTANCE.parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"1\" group-title=\"央视\",CCTV-1\nhttp://a/1\n"
                + "#EXTINF:-1 group-title=\"央视\",CCTV-1\nhttp://b/1\n"
                + "#EXTINF:-1 group-title=\"卫视\",湖南, HD\nhttp://a/h\n");
        assertEquals(2, list.getGroups().size());
        assertEquals(Arrays.asList("http://a/1", "http://b/1"), list.getGroups().get(0).getChannels().get(0).getUrlList());
        // The expected name is the text after the last comma, trimmed, so "湖南, HD" yields "HD".
        assertEquals("HD", list.getGroups().get(1).getChannels().get(0).getName());
        // The total counts channels, not addresses: three entries give two.
        assertEquals(2, list.getTotalCount());
    }

    @Test
    public void textHeadersMarkLockedGroupsAndBlankTextIsNoList() {
        ChannelList list = ChannelParser.INSTANCE.parse("VIP,#genre#,locked\nA,http://a\n免费,#genre#\nB,http://b#x\n");
        assertTrue(list.getGroups().get(0).isLocked());
        // A '#' inside an address stays part of the URL.
        assertEquals("http://b#x", list.getGroups().get(1).getChannels().get(0).getUrlList().get(0));
        // Text that is only whitespace gives null, not an empty list.
        assertNull(ChannelParser.INSTANCE.parse("  \n"));
    }
}
