package main;

import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;

/** Matches the FTP sync entries whose time is before the threshold, so removeIf prunes them. */
public final class OlderThanPredicate implements Predicate<Map.Entry<String, Date>> {
    public final Date threshold;
    public final int id;

    public OlderThanPredicate(Date threshold, int id) {
        this.threshold = threshold;
        this.id = id;
    }

    @Override
    public boolean test(Map.Entry<String, Date> entry) {
        return entry.getValue().before(threshold);
    }
}
