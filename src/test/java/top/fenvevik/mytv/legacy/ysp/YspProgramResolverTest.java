/*
 * Builds a JCE-encoded body with the resolver's own writer: a programme list at tag 2 followed by
 * plain fields at tags 3 to 5. The test then reads it back with the resolver's reader and checks
 * that reading the list leaves the reader right at the fields after it.
 */
package top.fenvevik.mytv.legacy.ysp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

import kotlin.Unit;

public class YspProgramResolverTest {
    /**
     * Writes one programme as a struct at tag 0 with id at tag 0, start time at 1, title at 3 and
     * duration at 6; tags 2, 4 and 5 are left out.
     */
    private static void program(YspProgramResolver.JceWriter list, String id, long startTime, int duration) {
        list.writeStruct(0, writer -> {
            writer.writeString(id, 0);
            writer.writeLong(startTime, 1);
            writer.writeString("Programme " + id, 3);
            writer.writeInt(duration, 6);
            return Unit.INSTANCE;
        });
    }

    @Test
    public void theFieldsAfterAProgrammeListWhoseLastItemHasADurationAreRead() throws Exception {
        YspProgramResolver.JceWriter count = new YspProgramResolver.JceWriter();
        // The item count, 2, is itself an int field at tag 0, written ahead of the items.
        count.writeInt(2, 0);
        YspProgramResolver.JceWriter items = new YspProgramResolver.JceWriter();
        program(items, "20261216", 1765872000L, 1800);
        program(items, "20261217", 1765873800L, 3600);
        YspProgramResolver.JceWriter after = new YspProgramResolver.JceWriter();
        after.writeInt(1, 3);
        after.writeLong(1765872000123L, 4);
        after.writeString("CCTV-1", 5);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x29); // tag 2, a list
        body.write(count.toByteArray());
        body.write(items.toByteArray());
        body.write(after.toByteArray());

        YspProgramResolver.JceReader reader = new YspProgramResolver.JceReader(body.toByteArray());
        // The last item ends in its duration field; if reading stopped before it, the reads of
        // tags 3 to 5 below would start inside that item and fail.
        List<YspProgramResolver.Program> programs = reader.readProgramList(2, false);
        assertEquals(2, programs.size());
        // The second item's duration, 3600, shows the last item was read in full.
        assertEquals(3600, programs.get(1).getDuration());
        assertEquals(1, reader.readInt(3, false));
        assertEquals(1765872000123L, reader.readLong(4, false));
        assertEquals("CCTV-1", reader.readString(5, false));
    }
}
