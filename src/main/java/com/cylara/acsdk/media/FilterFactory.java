package com.cylara.acsdk.media;

/**
 * Builds the chain of a feature code that FilterManager.createFilters does not know.
 */
public interface FilterFactory<T> {
    void setup(T manager);
}
