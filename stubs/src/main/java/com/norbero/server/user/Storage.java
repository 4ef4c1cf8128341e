/* Stand-in for the maker's server.user bundle: only what the client plug-in calls. An in-memory
 * tree of string values; there is no backing store to sync with or flush to. */
package com.norbero.server.user;

import java.util.HashMap;
import java.util.Map;

public class Storage {

    public static class BackingStoreException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, Storage> children = new HashMap<String, Storage>();

    public void sync() throws BackingStoreException {
    }

    public void flush() throws BackingStoreException {
    }

    public synchronized Storage node(String name) {
        return children.computeIfAbsent(name, n -> new Storage());
    }

    public synchronized void clear() throws BackingStoreException {
        values.clear();
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }
}
