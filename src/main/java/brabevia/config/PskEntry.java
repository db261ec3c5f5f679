/*
 * Holds an identity and secret pair and writes entries as identity:secret lines, joined by
 * newlines with no trailing newline.
 */
package brabevia.config;

import java.util.List;

public class PskEntry {
    protected final String identity;

    protected final String secret;

    public PskEntry(String identity, String secret) {
        this.identity = identity;
        this.secret = secret;
    }

    public static String joinEntries(List entries) {
        StringBuilder b = new StringBuilder();
        for (Object o : entries) {
            // Elements that are not a PskEntry fail this cast.
            PskEntry entry = (PskEntry) o;
            if (b.length() > 0) {
                b.append('\n');
            }
            b.append(entry.toLine());
        }
        return b.toString();
    }

    public String toLine() {
        return identity + ":" + secret;
    }
}
