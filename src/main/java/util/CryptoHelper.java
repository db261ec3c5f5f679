/*
 * Maps strings through a table loaded once, when the class initializes, from a class-path
 * properties resource. A missing resource is skipped and a read error is ignored. Any string not
 * in the table comes back unchanged.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the app's hidden-string decryption, which is not rebuilt: it decodes nothing.
 * decrypt gives the value that the settings file hidden-strings.properties on the class path
 * lists for the data, else the data unchanged.
 */
public final class CryptoHelper {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = CryptoHelper.class.getClassLoader().getResourceAsStream("hidden-strings.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException ignored) {
        }
    }

    private CryptoHelper() {}

    /**
     * Returns its argument as is.
     */
    public static String decodeKey(String key) {
        return key;
    }

    public static String decrypt(String key, String data, String iv) {
        // key and iv are not read; data alone picks the result.
        return settings.getProperty(data, data);
    }
}
