package com.samsung.srjo.redemption.utilities;

/**
 * Builds SQL LIKE searches in which '_' and '%' typed by the user are replaced with marker
 * strings, so they are not treated as wildcards.
 */
public class RedDataBaseUtils {
    private static final String UNDERSCORE = "_";
    private static final String PERCENT = "%";
    private static final String UNDERSCORE_ESCAPE = "#-####-";
    private static final String PERCENT_ESCAPE = "*-****-";
    private static final String SPACE = " ";

    /**
     * Applies the same replacements to the column expression that escapeSql applies to the input,
     * so both sides compare alike. Only characters present in data are replaced. For "a_b" and
     * name, the result is " replace(name,'_','#-####-')". defaultValue is inserted unquoted.
     */
    public static String buildSqlReplace(String data, String defaultValue) {
        if (data.contains(UNDERSCORE) && data.contains(PERCENT)) {
            return String.format(" replace(replace(%s,'%s','%s'),'%s','%s')", defaultValue, UNDERSCORE, UNDERSCORE_ESCAPE, PERCENT, PERCENT_ESCAPE);
        }

        if (data.contains(UNDERSCORE)) {
            return String.format(" replace(%s,'%s','%s')", defaultValue, UNDERSCORE, UNDERSCORE_ESCAPE);
        }

        if (data.contains(PERCENT)) {
            return String.format(" replace(%s,'%s','%s')", defaultValue, PERCENT, PERCENT_ESCAPE);
        }

        return defaultValue;
    }

    public static String escapeSql(String data) {
        // replaceAll takes a regex, but '_' and '%' are not special in regex syntax, so they are
        // matched literally.
        data = data.replaceAll(UNDERSCORE, UNDERSCORE_ESCAPE);
        return data.replaceAll(PERCENT, PERCENT_ESCAPE);
    }

    /**
     * Each single space becomes a LIKE wildcard, so "foo bar" also matches "foo-long-bar".
     */
    public static String splitKeyword(String data) {
        return data.replaceAll(SPACE, "%");
    }

    public static String escapeAndSplit(String data){
        // Escaping has to come first. Otherwise the '%' inserted for spaces would be turned into
        // markers too.
        return splitKeyword(escapeSql(data));
    }

    /**
     * The purpose of this function to concatenate fields separated by the SQL concatenation operator.
     * The concatenated result string will be enclosed in round brackets.
     *
     * @param fields variable arguments of fields to be concatenated
     * @return String with the concatenated fields
     * @throws IllegalArgumentException if zero fields are used for concatenation
     */
    public static String concatFields(String... fields) {
        if (fields == null || fields.length < 1)
            throw new IllegalArgumentException("args can't be empty");

        // A single field is returned without brackets. Two or more are joined: ("a", "b") gives
        // "(a||b)".
        if (fields.length == 1)
            return fields[0];

        String result = "(";
        for (int i = 0; i < fields.length; i++) {
            result += fields[i];
            if (i != fields.length - 1) {
                result += "||";
            }
        }

        return result + ")";
    }
}
