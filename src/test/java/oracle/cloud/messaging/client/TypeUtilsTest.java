/*
 * Drives each TypeUtils getter through a table of value types, expecting either a converted value
 * or CastConversionException. It then checks strings that fail to parse, boolean parsing, and what
 * each getter does with null.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Guards the JMS 1.1 section 3.11.3 conversion table in TypeUtils, on which the property, map and stream
 * getters of every message rest.
 */
class TypeUtilsTest
{
    /**
     * A sentinel compared by identity; being a Class object, it cannot equal any real expected
     * value.
     */
    private static final Object X = CastConversionException.class;

    /**
     * Column order matches the table: 0 boolean through 8 String, and any other index, here 9,
     * goes to getByteArray.
     */
    private static Object convert(int column, Object value) throws Exception
    {
        switch (column) {
        case 0: return TypeUtils.getBoolean(value);
        case 1: return TypeUtils.getByte(value);
        case 2: return TypeUtils.getShort(value);
        case 3: return TypeUtils.getChar(value);
        case 4: return TypeUtils.getInt(value);
        case 5: return TypeUtils.getLong(value);
        case 6: return TypeUtils.getFloat(value);
        case 7: return TypeUtils.getDouble(value);
        case 8: return TypeUtils.getString(value);
        default: return TypeUtils.getByteArray(value);
        }
    }

    @Test
    void conversionTable() throws Exception
    {
        byte[] bytes = { 1, 2 };
        // Each row holds a value and then one expected result per column; for example byte 7
        // widens to short, int, long and String only, and String "7" parses to every numeric type
        // and to false.
        Object[][] table = {
            // value, then boolean, byte, short, char, int, long, float, double, String, byte[]
            { true, true, X, X, X, X, X, X, X, "true", X },
            { (byte) 7, X, (byte) 7, (short) 7, X, 7, 7L, X, X, "7", X },
            { (short) 7, X, X, (short) 7, X, 7, 7L, X, X, "7", X },
            { 'c', X, X, X, 'c', X, X, X, X, "c", X },
            { 7, X, X, X, X, 7, 7L, X, X, "7", X },
            { 7L, X, X, X, X, X, 7L, X, X, "7", X },
            { 7.5f, X, X, X, X, X, X, 7.5f, 7.5d, "7.5", X },
            { 7.5d, X, X, X, X, X, X, X, 7.5d, "7.5", X },
            { "7", false, (byte) 7, (short) 7, X, 7, 7L, 7f, 7d, "7", X },
            { bytes, X, X, X, X, X, X, X, X, X, bytes },
            { new Object(), X, X, X, X, X, X, X, X, X, X },
        };
        for (Object[] row : table) {
            for (int column = 0; column < 10; column++) {
                Object expected = row[column + 1];
                // Names the value's type, value and column, so a failure points at one table cell.
                String where = row[0].getClass().getSimpleName() + " " + row[0] + " -> column " + column;
                if (expected == X) {
                    // A final copy of column, since the lambda cannot capture the changing loop
                    // variable.
                    final int c = column;
                    assertThrows(CastConversionException.class, () -> convert(c, row[0]), where);
                } else {
                    assertEquals(expected, convert(column, row[0]), where);
                }
            }
        }
        // getByteArray hands back the very array passed in, not a copy.
        assertSame(bytes, TypeUtils.getByteArray(bytes));
    }

    @Test
    void parseFailuresAndNulls() throws Exception
    {
        // Each pair is a column and a string that column cannot parse: 128 exceeds byte, 32768
        // exceeds short, 9223372036854775808 is one above the long maximum, and "1,5" has a comma
        // rather than a decimal point.
        Object[][] unparsable = {
            { 1, "128" }, { 2, "32768" }, { 4, "1.5" }, { 5, "9223372036854775808" },
            { 6, "one" }, { 7, "1,5" },
        };
        for (Object[] row : unparsable) {
            assertThrows(ParseConversionException.class, () -> convert((Integer) row[0], row[1]),
                         "column " + row[0] + " '" + row[1] + "'");
        }
        // Boolean parsing ignores case, and any other text gives false rather than an error.
        assertTrue(TypeUtils.getBoolean("TRUE"));
        assertFalse(TypeUtils.getBoolean("yes"));
        // The byte lower bound -128 parses, while 128 above did not.
        assertEquals((byte) -128, TypeUtils.getByte("-128"));

        // Null to boolean, byte, short, char, int or byte[] throws NullConversionException, but
        // null to long, float or double throws ParseConversionException.
        for (int column : new int[] { 0, 1, 2, 3, 4, 9 }) {
            assertThrows(NullConversionException.class, () -> convert(column, null), "column " + column);
        }
        for (int column : new int[] { 5, 6, 7 }) {
            assertThrows(ParseConversionException.class, () -> convert(column, null), "column " + column);
        }
        assertNull(TypeUtils.getString(null));
    }
}
