package com.pelsavel.net;

/** Persistent string and number values by key, which the caller provides. */
public interface KeyValueStore {
    Object get(Object[] args);

    void put(Object[] args);

    String getString(Object[] args);

    long getLong(Object[] args);

    void putString(Object[] args);

    void putLong(Object[] args);

    void remove(Object[] args);
}
