/*
 * Pins down DateParser: parse accepts RFC 822 and ISO 8601 text with offsets, as well as its own
 * space-separated UTC form, and returns null for anything else. format and now write that sortable
 * form, so text order matches time order.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class RssDateParserTest {

    /**
     * A single instant in epoch milliseconds; each spelling parsed below must land on it exactly.
     */
    private static final long MAR_20_2020_17H_UTC = 1584723600000L;

    @Test
    public void readsRfc822Iso8601AndItsOwnSortableForm() {
        // 18:00 at +0100 and 19:00 at +02:00 both reduce to 17:00 UTC; the .250 fraction case
        // equals the whole-second constant, so its milliseconds have to be dropped for the
        // assertion to hold.
        assertEquals(MAR_20_2020_17H_UTC, DateParser.parse("Fri, 20 Mar 2020 18:00:00 +0100").getTime());
        assertEquals(MAR_20_2020_17H_UTC, DateParser.parse("20 Mar 2020 17:00:00 GMT").getTime());
        assertEquals(MAR_20_2020_17H_UTC, DateParser.parse("2020-03-20T17:00:00.250Z").getTime());
        assertEquals(MAR_20_2020_17H_UTC, DateParser.parse("2020-03-20T19:00:00+02:00").getTime());
        assertEquals(MAR_20_2020_17H_UTC, DateParser.parse("2020-03-20 17:00:00").getTime());
        assertEquals("2020-03-20 17:00:00", DateParser.format(new Date(MAR_20_2020_17H_UTC)));
    }

    @Test
    public void unreadableTextGivesNull() {
        assertNull(DateParser.parse("next Tuesday"));
        // Text trailing a valid date fails the whole parse rather than yielding a partial match.
        assertNull(DateParser.parse("2020-03-20 17:00:00 and more"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void nowSortsAsTextInTimeOrder() {
        String now = DateParser.now();
        assertTrue(now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // These are string comparisons, not date comparisons: the zero-padded, year-first layout
        // makes lexical order equal time order.
        assertTrue(DateParser.format(new Date(MAR_20_2020_17H_UTC)).compareTo(now) < 0);
        assertTrue(Math.abs(DateParser.parse(now).getTime() - System.currentTimeMillis()) < 2000);
    }
}
