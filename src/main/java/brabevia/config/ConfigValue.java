/*
 * Contract for values that render their own text for config lines.
 */
package brabevia.config;

public interface ConfigValue {
    String toConfigString();
}
