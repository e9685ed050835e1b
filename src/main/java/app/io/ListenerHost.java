package app.io;

/** Owns the listeners of a CacheSpec made for it. */
public interface ListenerHost {
}
