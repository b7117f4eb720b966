/*
 * Appends each key and value to the shared builder as a "key: value" line, for example when used
 * with Map.forEach. Both arguments must be strings, or the casts throw.
 */
package app.events;

import java.util.function.BiConsumer;

public final class KeyValueAppender implements BiConsumer {
    public final StringBuilder builder;

    public KeyValueAppender(StringBuilder sb) {
        this.builder = sb;
    }

    @Override
    public final void accept(Object a, Object b) {
        String key = (String) a;
        String value = (String) b;
        builder.append(key).append(": ").append(value).append("\n");
    }
}
