/*
 * Wraps a flag as a config value, written as yes when true and no otherwise.
 */
package brabevia.config;

public class BooleanOption implements ConfigValue {
    protected final boolean enabled;

    BooleanOption(boolean enabled) {
        this.enabled = enabled;
    }

    public String toConfigString() {
        return this.enabled ? "yes" : "no";
    }
}
