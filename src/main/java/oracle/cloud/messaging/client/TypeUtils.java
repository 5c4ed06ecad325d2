package oracle.cloud.messaging.client;

/**
 * Type conversions for the values of stream messages, map messages and message properties.
 *
 * <p>
 * The conversions are those of the JMS 1.1 specification, section 3.11.3: a value converts to a wider
 * numeric type of the same kind, to String, and a String converts to a primitive type through that type's
 * <code>valueOf</code> method. A char converts only from a Character, and a byte array only from a byte
 * array.
 */
public final class TypeUtils
{
    /**
     * No instances.
     */
    private TypeUtils()
    {
    }

    /**
     * Converts a value to a boolean.
     *
     * @param value a Boolean, or a String converted as by <code>Boolean.valueOf</code>.
     *
     * @return the boolean value.
     *
     * @throws NullConversionException if the value is null.
     * @throws ParseConversionException never: every String converts to a boolean.
     * @throws CastConversionException if the value has another type.
     */
    public static boolean getBoolean(Object value)
        throws NullConversionException, ParseConversionException, CastConversionException
    {
        // Null is checked first here and in getByte, getShort, getChar, getInt and getByteArray,
        // so these throw NullConversionException rather than a parse failure.
        if (value == null) {
            throw new NullConversionException("null cannot be converted to boolean");
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof String) {
            // Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" and "" all
            // give false, so a String never fails here.
            return Boolean.valueOf((String) value).booleanValue();
        }
        throw castException(value, "boolean");
    }

    /**
     * Converts a value to a byte.
     *
     * @param value a Byte, or a String.
     *
     * @return the byte value.
     *
     * @throws NullConversionException if the value is null.
     * @throws ParseConversionException if the value is a String that does not parse as a byte.
     * @throws CastConversionException if the value has another type.
     */
    public static byte getByte(Object value)
        throws NullConversionException, ParseConversionException, CastConversionException
    {
        if (value == null) {
            throw new NullConversionException("null cannot be converted to byte");
        }
        if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        }
        if (value instanceof String) {
            try {
                // The range is -128 to 127: "128" and "1.0" both fail and become
                // ParseConversionException.
                return Byte.parseByte((String) value);
            } catch (NumberFormatException nfexc) {
                throw parseException((String) value, "byte", nfexc);
            }
        }
        throw castException(value, "byte");
    }

    /**
     * Converts a value to a short.
     *
     * @param value a Byte, a Short, or a String.
     *
     * @return the short value.
     *
     * @throws NullConversionException if the value is null.
     * @throws ParseConversionException if the value is a String that does not parse as a short.
     * @throws CastConversionException if the value has another type.
     */
    public static short getShort(Object value)
        throws NullConversionException, ParseConversionException, CastConversionException
    {
        if (value == null) {
            throw new NullConversionException("null cannot be converted to short");
        }
        // Only narrower wrappers widen; an Integer holding 5 is refused rather than narrowed.
        if (value instanceof Byte || value instanceof Short) {
            return ((Number) value).shortValue();
        }
        if (value instanceof String) {
            try {
                return Short.parseShort((String) value);
            } catch (NumberFormatException nfexc) {
                throw parseException((String) value, "short", nfexc);
            }
        }
        throw castException(value, "short");
    }

    /**
     * Converts a value to a char.
     *
     * @param value a Character.
     *
     * @return the char value.
     *
     * @throws NullConversionException if the value is null.
     * @throws CastConversionException if the value has another type, String included.
     */
    public static char getChar(Object value)
        throws NullConversionException, CastConversionException
    {
        if (value == null) {
            throw new NullConversionException("null cannot be converted to char");
        }
        // A one-character String such as "a" is refused; only a Character converts.
        if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        throw castException(value, "char");
    }

    /**
     * Converts a value to an int.
     *
     * @param value a Byte, a Short, an Integer, or a String.
     *
     * @return the int value.
     *
     * @throws NullConversionException if the value is null.
     * @throws ParseConversionException if the value is a String that does not parse as an int.
     * @throws CastConversionException if the value has another type.
     */
    public static int getInt(Object value)
        throws NullConversionException, ParseConversionException, CastConversionException
    {
        if (value == null) {
            throw new NullConversionException("null cannot be converted to int");
        }
        if (value instanceof Byte || value instanceof Short || value instanceof Integer) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Decimal text only: "0x10" and "3.0" both fail to parse.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException nfexc) {
                throw parseException((String) value, "int", nfexc);
            }
        }
        throw castException(value, "int");
    }

    /**
     * Converts a value to a long.
     *
     * @param value a Byte, a Short, an Integer, a Long, or a String.
     *
     * @return the long value.
     *
     * @throws ParseConversionException if the value is null, or a String that does not parse as a long.
     * @throws CastConversionException if the value has another type.
     */
    public static long getLong(Object value)
        throws ParseConversionException, CastConversionException
    {
        // Null is not checked first here; it falls through to the parse branch below.
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
            || value instanceof Long) {
            return ((Number) value).longValue();
        }
        // Long.parseLong(null) throws NumberFormatException, so a null ends as
        // ParseConversionException, unlike getInt's NullConversionException.
        if (value == null || value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException nfexc) {
                throw parseException((String) value, "long", nfexc);
            }
        }
        throw castException(value, "long");
    }

    /**
     * Converts a value to a float.
     *
     * @param value a Float, or a String.
     *
     * @return the float value.
     *
     * @throws ParseConversionException if the value is null, or a String that does not parse as a float.
     * @throws CastConversionException if the value has another type.
     */
    public static float getFloat(Object value)
        throws ParseConversionException, CastConversionException
    {
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        }
        // As in getLong, null takes the parse path and is reported as a parse failure.
        if (value == null || value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException nfexc) {
                throw parseException((String) value, "float", nfexc);
            } catch (NullPointerException npexc) {
                throw parseException((String) value, "float", npexc);
            }
        }
        throw castException(value, "float");
    }

    /**
     * Converts a value to a double.
     *
     * @param value a Float, a Double, or a String.
     *
     * @return the double value.
     *
     * @throws ParseConversionException if the value is null, or a String that does not parse as a double.
     * @throws CastConversionException if the value has another type.
     */
    public static double getDouble(Object value)
        throws ParseConversionException, CastConversionException
    {
        // Float widens exactly in binary, so 0.1f becomes 0.10000000149011612, not 0.1.
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value == null || value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException nfexc) {
                throw parseException((String) value, "double", nfexc);
            } catch (NullPointerException npexc) {
                // As in getFloat, Double.parseDouble(null) throws NullPointerException.
                throw parseException((String) value, "double", npexc);
            }
        }
        throw castException(value, "double");
    }

    /**
     * Converts a value to a String.
     *
     * @param value a Boolean, a Byte, a Short, a Character, an Integer, a Long, a Float, a Double, a String,
     * or null.
     *
     * @return the String form of the value, or null for a null value.
     *
     * @throws CastConversionException if the value has another type, a byte array included.
     */
    public static String getString(Object value)
        throws CastConversionException
    {
        // Null passes through as null, the one conversion here that does not throw on it.
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Boolean || value instanceof Byte || value instanceof Short
            || value instanceof Character || value instanceof Integer || value instanceof Long
            || value instanceof Float || value instanceof Double) {
            // Uses the wrapper's toString: Float 1 gives "1.0", Character 'x' gives "x".
            return value.toString();
        }
        throw castException(value, "String");
    }

    /**
     * Converts a value to a byte array.
     *
     * @param value a byte array; it is returned as it is, not copied.
     *
     * @return the byte array.
     *
     * @throws NullConversionException if the value is null.
     * @throws CastConversionException if the value has another type.
     */
    public static byte[] getByteArray(Object value)
        throws NullConversionException, CastConversionException
    {
        if (value == null) {
            throw new NullConversionException("null cannot be converted to byte[]");
        }
        if (value instanceof byte[]) {
            // Returns the caller's array itself; a change through either reference shows in both.
            return (byte[]) value;
        }
        throw castException(value, "byte[]");
    }

    /**
     * Builds the exception for a value whose type does not convert.
     *
     * @param value the value, not null.
     * @param typeName name of the requested type.
     *
     * @return the exception.
     */
    private static CastConversionException castException(Object value, String typeName)
    {
        // value must be non-null; every caller reaches this only after null has been handled.
        return new CastConversionException("A value of class " + value.getClass().getName()
                                           + " cannot be converted to " + typeName);
    }

    /**
     * Builds the exception for a String, or null, that does not parse.
     *
     * @param value the value.
     * @param typeName name of the requested type.
     * @param cause the exception thrown by the parse.
     *
     * @return the exception.
     */
    private static ParseConversionException parseException(String value, String typeName,
                                                           RuntimeException cause)
    {
        // Only getLong, getFloat and getDouble pass a null here; it gets the same wording as
        // NullConversionException.
        ParseConversionException pcexc = new ParseConversionException(
            (value == null)? "null cannot be converted to " + typeName
                           : "'" + value + "' does not parse as " + typeName);
        // Keeps the NumberFormatException or NullPointerException as the cause.
        pcexc.initCause(cause);
        return pcexc;
    }
}
