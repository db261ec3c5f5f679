/*
 * Pairs a key with a value and renders them as one "key = value" config line.
 */
package brabevia.config;

public class ConfigEntry {
    protected final String key;

    protected final Object value;

    public ConfigEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String toLine() {
        // Values that are not a ConfigValue fall back to toString.
        String configString = value instanceof ConfigValue ? ((ConfigValue) value).toConfigString() : value.toString();

        return key + " = " + configString;
    }
}
