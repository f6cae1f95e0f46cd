package com.zentetix.miacore.core;

import android.database.DatabaseUtils;

/**
 * Builds the right-hand side of a SQL comparison, operator included, with spaces around it:
 * SQLEqual("x") gives " = 'x'". Numbers are written as they are; any other value as an escaped
 * SQL string literal.
 */
public class EquationBuilder {

    public static String SQLEqual(Object value) {
        return compare("=", value);
    }

    public static String SQLGreater(Object value) {
        return compare(">", value);
    }

    public static String SQLGreaterEqual(Object value) {
        return compare(">=", value);
    }

    public static String SQLLess(Object value) {
        return compare("<", value);
    }

    public static String SQLLessEqual(Object value) {
        return compare("<=", value);
    }

    private static String compare(String operator, Object value) {
        // Numbers go in unquoted. Anything else becomes a quoted literal with inner quotes
        // doubled, so O'Neil gives 'O''Neil'. Null gives the string 'null', not SQL NULL.
        String operand = value instanceof Number ? value.toString() : DatabaseUtils.sqlEscapeString(String.valueOf(value));
        // Padded on both sides so it can be appended straight after a column name and before more
        // SQL.
        return " " + operator + " " + operand + " ";
    }
}
