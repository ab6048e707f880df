package com.mivorio.dev547329.app517555;

/**
 * The type of a screen's cache-load task field, which is only ever cleared.
 */
final class CacheLoader {
}
