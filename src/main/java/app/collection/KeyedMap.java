package app.collection;

import java.util.LinkedHashMap;

/** A map that keeps its keys in insertion order. */
public final class KeyedMap extends LinkedHashMap<Object, Object> {
}
