// Stand-in for the identity-management host's API: a message (key or text, with parameters and a type).
package branobex.tools;

import java.text.MessageFormat;

public class Message implements java.io.Serializable {

    public enum Type { Info, Warn, Error }

    private final Type type;
    private final String key;
    private final Object[] args;

    public Message(String key, Object... args) {
        this(Type.Info, key, args);
    }

    public Message(Type type, String key, Object... args) {
        this.type = type;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    /**
     * The message text. There is no message catalog here, so the key is the text: its
     * {0}-style placeholders are filled from the parameters, or the parameters are appended
     * when it has none.
     */
    public String getMessage() {
        if (key == null) {
            return null;
        }
        if (args.length == 0) {
            return key;
        }
        if (key.contains("{")) {
            try {
                return MessageFormat.format(key, args);
            } catch (IllegalArgumentException e) {
                // not a format pattern: fall through and append
            }
        }
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) {
            sb.append(' ').append(a);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
