/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: a condition on a property
 * path, "=" or "in", with the filters joined into it by and.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp;
        this.value = value;
    }

    /** Joins other into this filter in place; null adds nothing. */
    public QFilter and(QFilter other) {
        if (other != null) {
            joined.add(other);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Whether this filter and all joined into it hold, reading each property path through values. */
    public boolean test(Function<String, Object> values) {
        Object actual = values.apply(property);
        boolean holds;
        if ("=".equals(cp)) {
            holds = same(actual, value);
        } else if ("in".equals(cp)) {
            holds = ((Collection<?>) value).stream().anyMatch(item -> same(actual, item));
        } else {
            throw new UnsupportedOperationException("compare operator " + cp);
        }
        return holds && joined.stream().allMatch(filter -> filter.test(values));
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return ((Number) actual).longValue() == ((Number) expected).longValue();
        }
        return Objects.equals(actual, expected);
    }
}
