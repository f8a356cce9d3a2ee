/*
 * Exercises three small helpers: the order of ObjectStack and its error on an empty stack, the
 * matching rule UniqueList applies when adding, and ColumnMetadataCursor, which turns column
 * metadata entries back into ColumnInfo values and walks the data rows.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The small collections of the JDBC layer: their rules and error paths. */
class CollectionsTest {

    @Test
    void anEmptyStackRefusesPopAndPeek() {
        ObjectStack stack = new ObjectStack();
        stack.push("a");
        stack.push("b");
        // peekAt counts down from the top, so index 1 is the element under b.
        assertEquals("a", stack.peekAt(1));
        assertEquals("b", stack.pop());
        assertEquals("a", stack.pop());
        // Popping an empty stack raises code 3501, and peek fails the same way.
        assertEquals(3501, assertThrows(DerException.class, stack::pop).getCode());
        assertThrows(DerException.class, stack::peek);
    }

    @Test
    void aUniqueListAddsOnlyWhatNoStoredValueMatches() {
        UniqueList list = new UniqueList();
        list.addIfAbsent("Table1");
        list.addIfAbsent("TABLE1");
        list.addIfAbsent("Tab*");
        list.addIfAbsent("Sheet1");
        list.addIfAbsent("Sheet?");
        // Only Table1 and Sheet1 stay: TABLE1 differs from Table1 only in case, and Tab* and
        // Sheet? are dropped because a stored value fits their wildcards.
        assertEquals(2, list.size());
        StringVector copy = new StringVector();
        list.copyTo(copy);
        assertEquals("[Table1, Sheet1]", copy.toString());
        // contains does no prefix match, so Table is not found.
        assertFalse(list.contains("Table"));
    }

    @Test
    void columnDefinitionsGoBothWaysWithDefaults() throws Exception {
        ColumnInfo info = new ColumnInfo();
        info.name = "Id";
        info.tdsType = 56;
        info.size = 4;
        info.precision = 10;
        info.isKey = true;
        Vector<Object> meta = new Vector<Object>();
        // The first entry comes from a full ColumnInfo; the second names only a column, so set
        // must fill in defaults.
        meta.add(ColumnMetadataCursor.toEntry(info));
        DataRow bare = new DefaultEntry();
        bare.put("COLUMN_NAME", "Name");
        meta.add(bare);
        Vector<Object> data = new Vector<Object>();
        data.add(new Vector<Object>(java.util.Arrays.asList("1", "Ann")));
        ColumnMetadataCursor cursor = new ColumnMetadataCursor(meta, data);
        ColumnInfo back = new ColumnInfo();
        cursor.set(0, back);
        assertEquals(56, back.tdsType);
        assertEquals(10, back.precision);
        assertTrue(back.isKey && !back.nullable);
        cursor.set(1, back);
        // Defaults for the bare entry: type 231 as a byte, precision 2000, nullable and not a key.
        assertEquals((byte) 231, back.tdsType);
        assertEquals(2000, back.precision);
        assertTrue(back.nullable && !back.isKey);
        // Before next is called there is no current row, so getValue fails with code 20.
        assertEquals(20, assertThrows(CodedException.class, () -> cursor.getValue(0)).getCode());
        // There is one data row, so the second call to next reports the end.
        assertTrue(cursor.next());
        assertEquals("Ann", cursor.getValue(1));
        assertFalse(cursor.next());
    }
}
