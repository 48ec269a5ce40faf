/*
 * Turns loosely typed JSON values into ints, strings, maps and longs. Each method falls back to a
 * default instead of throwing.
 */
package value;

import java.util.Map;

/**
 * Lenient conversions for values read from server JSON, where a number may arrive as 1, 1.0 or "1".
 */
public class ValueUtil {

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    public static int toInt(Object value, int def) {
        if (value instanceof Number) {
            // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Parsing through double lets " 3.7 " become 3 and "1.0" become 1. Text that is
                // not a number returns def, and so does null, which falls through both instanceof
                // checks.
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static String toStr(Object value) {
        if (value == null) {
            return "";
        }
        // A whole-valued double prints without ".0", so 5.0 gives "5" while 5.5 stays "5.5".
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Object value, Map<String, Object> def) {
        // The cast checks only that the value is a Map, not the types of its keys or values, so
        // wrong types show up later, when the entries are read.
        return value instanceof Map ? (Map<String, Object>) value : def;
    }

    public static long parseLong(String value, long def) {
        try {
            // Unlike toInt, this does not accept decimals: "1.0" and null both return def.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
