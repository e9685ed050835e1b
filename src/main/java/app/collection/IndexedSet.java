package app.collection;

import java.util.LinkedHashSet;

/** A set that keeps its elements in insertion order. */
public final class IndexedSet extends LinkedHashSet<Object> {
    public IndexedSet(int capacity) {
        super(capacity);
    }
}
