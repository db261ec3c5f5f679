package brabevia.config;

import java.util.ArrayList;
import java.util.List;

/**
 * ConfigBuilder is a simple class to add configuration parameters to a List.
 *
 */
public abstract class ConfigBuilder {
	/**
	 * Holds the current state of Configuration Lines.
	 */
    protected final List lines = new ArrayList();

    /**
	 * Subclass this to create a new {@link ConfigBuilder} object.
	 */
    ConfigBuilder() {}

    /**
	 * Appends a new line to the List.
	 * @param line
	 * @return ConfigBuilder
	 */
    protected ConfigBuilder addLine(String line) {
        // Lines keep insertion order, duplicates included; repeated keys are not checked.
        lines.add(line);
        return this;
    }

    /**
	 * Wraps the option in a ConfigEntry and adds its line to the List.
	 * @param name
	 * @param value
	 * @return ConfigBuilder
	 */
    public ConfigBuilder addOption(String name, String value) {
        return addEntry(new ConfigEntry(name, value));
    }

    /**
	 * Adds a new ConfigEntry to the List.
	 * @param entry
	 * @return ConfigBuilder
	 */
    public ConfigBuilder addEntry(ConfigEntry entry) {
        // The entry is formatted immediately, so later changes to its value object are not
        // reflected.
        return addLine(entry.toLine());
    }


}
