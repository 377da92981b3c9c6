package app.imageload.core;

/**
 * Which form of a resource an encoder writes to the cache.
 */
public enum EncodeStrategy {
    SOURCE,
    TRANSFORMED,
    NONE
}
