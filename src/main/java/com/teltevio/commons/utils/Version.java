/*
 * Parses a dotted version string into integer parts and orders versions numerically, part by part.
 * Missing trailing parts count as zero, so 1.2 equals 1.2.0, and 1.10 sorts after 1.9.
 */
package com.teltevio.commons.utils;

public class Version implements Comparable<Version> {
    private final String _text;
    private final int[] _parts;

    public Version(String version) {
        _text = version.trim();
        String[] items = _text.split("\\.");
        _parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // Keeps only the leading digits of each part: "3beta" becomes 3, and "rc1" becomes 0
            // because everything from the first non-digit is dropped.
            String digits = items[i].replaceAll("\\D.*$", "");
            _parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    public int compare(Version other) {
        int n = Math.max(_parts.length, other._parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < _parts.length ? _parts[i] : 0;
            int b = i < other._parts.length ? other._parts[i] : 0;
            if (a != b)
                return Integer.compare(a, b);
        }
        return 0;
    }

    @Override
    public int compareTo(Version other) {
        return compare(other);
    }

    @Override
    public String toString() {
        // Returns the trimmed original text, not a rebuilt string.
        return _text;
    }
}
