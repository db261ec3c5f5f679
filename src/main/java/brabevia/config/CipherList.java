/*
 * Joins list items with colons into one config value, so [A, B] gives A:B.
 */
package brabevia.config;

import java.util.List;

public class CipherList implements ConfigValue {
	/**
	 * Items joined with ':' into the config value.
	 */
    protected List items;

    public CipherList(List items) {
        this.items = items;
    }

    public String toConfigString() {
        StringBuilder result = new StringBuilder();

        for (Object item : items) {
            // A colon goes before every item but the first, and an empty list gives an empty
            // string.
            if (result.length() > 0) {
                result.append(":");
            }

            // ConfigValue items use their own rendering, and others use toString.
            String itemString = item instanceof ConfigValue ? ((ConfigValue) item).toConfigString() : item
                    .toString();
            result.append(itemString);
        }

        return result.toString();
    }
}
