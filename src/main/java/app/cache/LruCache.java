package app.cache;

import config.CacheSettings;

import java.util.LinkedHashMap;
import java.util.Map;

// Access-ordered map that drops the least recently used entry once the configured limit is exceeded.
public final class LruCache extends LinkedHashMap {

    public final CacheSettings config;

    public LruCache(CacheSettings config, int initialCapacity) {
        // The true flag orders entries by access, so get() moves an entry to the end and it is
        // evicted last.
        super(initialCapacity, 0.75f, true);
        this.config = config;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        // Checked after each insert; returning true drops the eldest, so size never stays above
        // maxEntries.
        return size() > config.maxEntries;
    }
}
