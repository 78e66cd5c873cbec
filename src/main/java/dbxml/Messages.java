package dbxml;

import java.util.ResourceBundle;

/**
 * Query templates used by Queries, read from the resource bundle dbxml.messages.
 */
public class Messages {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("dbxml.messages");

    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }
}
