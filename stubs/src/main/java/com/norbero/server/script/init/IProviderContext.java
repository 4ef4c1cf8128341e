/* Stand-in for the maker's script.init bundle: only what the client plug-in calls. */
package com.norbero.server.script.init;

public interface IProviderContext {
    Object getClientConfig();

    void add(String name, Object value);
}
