package com.britelin.util;

import java.util.StringTokenizer;

public class StringUtil {

    static final String[] EMPTY = new String[0];

    //------------------------------------------------------------------
    // StringUtil
    //------------------------------------------------------------------

    /**
     *  Returns a string with a length of at least {@code totalLength},
     *  consisting of s plus the highest possible number of leading
     *  spaces. If {@code s} already has a length of
     *  {@code totalLength} or more, {@code s} is returned.
     *
     *  <pre>
     *
     *  StringUtil.padLeft("123", 5) --> "  123"
     *  StringUtil.padLeft("1234", 5) --> " 1234"
     *  StringUtil.padLeft("12345", 5) --> "12345"
     *  </pre>
     */
    public static String padLeft(String s, int totalLength) {

        return padLeft(s, totalLength, ' ');
    }

    /**
     *  Returns a string with a length of at least {@code totalLength},
     *  consisting of s plus the highest possible number of leading
     *  specified padding characters. If {@code s} already has a length of
     *  {@code totalLength} or more, {@code s} is returned.
     *
     *  <pre>
     *
     *  StringUtil.padLeft("123", 5, ' ') --> "  123"
     *  StringUtil.padLeft("1234", 5, ' ') --> " 1234"
     *  StringUtil.padLeft("12345", 5, ' ') --> "12345"
     *  </pre>
     */
    public static String padLeft(String s, int totalLength, char pad) {

        int length = s.length();

        if (totalLength <= length) return s;

        StringBuffer sb = new StringBuffer(totalLength);
        int delta = totalLength - length;

        while (delta-- > 0)
            sb.append(pad);

        sb.append(s);
        return sb.toString();
    }

    /**
     *  Inserts replacement in value at the first occurrence
     *  of target. If there is no occurrence of target in
     *  value, it is returned unchanged.
     *
     *  <pre>
     *
     *  replaceFirst("abbbde", "b", "c") -> "acbbde"
     *  </pre>
     */
    public static String replaceFirst(String value, String target, String replacement) {

        // An empty target returns value unchanged. Otherwise only the first match is replaced.
        int targetIndex = 0;

        int l = target.length();
        if (l == 0) return value;

        targetIndex = value.indexOf(target);

        if (targetIndex >= 0) {

            if (targetIndex == 0) {
                return (new StringBuffer().append(replacement)).append(value.substring(l))
                    .toString();
            }

            return (new StringBuffer(value.substring(0, targetIndex)))
                .append(replacement).append(value.substring(targetIndex + l))
                .toString();
        }

        return value;
    }

    /**
     *  Inserts replacement in value at the last occurrence
     *  of target. If there is no occurrence of target in
     *  value, it is returned unchanged.
     *
     *  <pre>
     *
     *  replaceLast("abbbde", "b", "c") -> "abbcde"
     *  </pre>
     */
    public static String replaceLast(String value, String target, String replacement) {

        int targetIndex = 0;

        int l = target.length();
        if (l == 0) return value;

        targetIndex = value.lastIndexOf(target);

        if (targetIndex >= 0) {

            if (targetIndex == 0) {
                return (new StringBuffer().append(replacement)).append(value.substring(l))
                    .toString();
            }

            return (new StringBuffer(value.substring(0, targetIndex )))
                .append(replacement).append(value.substring(targetIndex + l))
                .toString();
        }

        return value;
    }

    /**
     *  Inserts replacement in value at all occurrences
     *  of target. If there are no occurrences of target in
     *  value, it is returned unchanged.
     *
     *  <pre>
     *
     *  replaceAll("abbbde", "b", "c") -> "acccde"
     *  </pre>
     */
    public static String replaceAll(String value, String target, String replacement) {

        return replaceFrom(value, target, replacement, 0);
    }

    /**
     * Text before from is copied unchanged. Matches do not overlap, and inserted text is never
     * rescanned. For example, replaceFrom("a.b.c", ".", "-", 2) gives "a.b-c", and
     * replaceAll("aaa", "aa", "b") gives "ba".
     */
    public static String replaceFrom(String value, String target, String replacement, int from) {

        int l = target.length();
        int targetIndex = value.indexOf(target, from);

        // An empty target or no match returns the original instance.
        if ((l == 0) || (targetIndex < 0)) return value;

        StringBuffer result = new StringBuffer();
        if (from > 0) result.append(value.substring(0, from));

        while (targetIndex >= 0) {

            if ((from - targetIndex) == 0) result.append(replacement);
            else {

                result.append(value.substring(from, targetIndex));
                result.append(replacement);
            }

            from = targetIndex + l;
            targetIndex = value.indexOf(target, from);
        }

        result.append(value.substring(from));
        return result.toString();
    }

    /**
     *  Splits value into tokens at any of the given separator characters,
     *  optionally interning the tokens.
     *
     *  @param value to be split
     *  @param setOfSeparatorChars
     */
    public static String[] split(String value, String setOfSeparatorChars, boolean internalizeTokens) {

        // null or "" yields the shared EMPTY array, so callers must not write into it.
        if (value == null || value.length() == 0) return EMPTY;

        // Each character of setOfSeparatorChars is a separator. Runs of separators produce no
        // empty tokens, so split("a,,b", ",", false) gives {"a", "b"}.
        StringTokenizer tokens = new StringTokenizer(value, setOfSeparatorChars);
        int size = tokens.countTokens();
        String[] result = new String[size];

        for (int i = 0; i < size; i++) {
            String token = tokens.nextToken();
            result[i] = internalizeTokens ? token.intern() : token;
        }

        return result;
    }

    /**
     *  Joins the string representations of the elements of an array into
     *  a list separated by the given character
     */
    public static String join(Object[] elements, char separator) {

        // The first element must be non-null. Later null elements print as "null".
        if (elements.length == 0) return "";
        StringBuffer sb = new StringBuffer((elements[0]).toString());

        for (int i = 1; i < elements.length; i++) {
            sb.append(separator).append(elements[i]);
        }

        return sb.toString();
    }

    /**
     * The separator goes in only when both parts are non-empty. For example, ("a", "b", '.') gives
     * "a.b", and ("", "b", '.') gives "b".
     */
    public static String joinWithSeparator(String prefix, String suffix, char sep) {

        if (prefix.length() == 0) return suffix;
        if (suffix.length() == 0) return prefix;
        return prefix + sep + suffix;
    }
}
