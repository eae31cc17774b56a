/*
 * Splits a string on one delimiter character, reading from a position that each nextToken call
 * moves past the delimiter it consumed. Adjacent delimiters yield empty tokens, e.g. "a,,b" gives
 * "a", "", "b".
 */
package unnamed;

public final class TokenReader {
    public char delimiter;
    public String text;
    public int position;

    public TokenReader(String s, char c) {
        text = s;
        delimiter = c;
    }

    /**
     * True only if some non-delimiter character remains, so trailing delimiters count as no more
     * tokens.
     */
    public final boolean hasMoreTokens() {
        if (text == null) return false;
        for (int i = position; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != delimiter) return true;
        }
        return false;
    }

    public final String nextToken() {
        if (text == null) return null;

        int p0 = position;
        for (int i = position; i < text.length(); i++) {
            char c0 = text.charAt(i);
            if (c0 == delimiter) {
                position = i + 1;
                return text.substring(p0, i);
            }
        }
        // At the end of the text this returns the rest, which is an empty string once everything
        // has been read.
        position = text.length();
        return text.substring(p0);
    }

}
