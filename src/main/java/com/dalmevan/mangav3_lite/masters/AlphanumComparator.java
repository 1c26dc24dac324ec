package com.dalmevan.mangav3_lite.masters;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name as a reader expects: runs of digits compare by their value, so page 2
 * comes before page 10.
 */
public class AlphanumComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        String s1 = f1.getName(), s2 = f2.getName();
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            String a = chunk(s1, i), b = chunk(s2, j);
            i += a.length();
            j += b.length();
            int result;
            if (Character.isDigit(a.charAt(0)) && Character.isDigit(b.charAt(0))) {
                String na = a.replaceFirst("^0+(?=.)", ""), nb = b.replaceFirst("^0+(?=.)", "");
                result = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
            } else {
                result = a.compareTo(b);
            }
            if (result != 0)
                return result;
        }
        return (s1.length() - i) - (s2.length() - j);
    }

    /** The run of digits, or of other characters, that starts at from. */
    private static String chunk(String s, int from) {
        boolean digit = Character.isDigit(s.charAt(from));
        int end = from + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digit)
            end++;
        return s.substring(from, end);
    }
}
