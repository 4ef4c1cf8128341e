/* Stand-in for the maker's script.init bundle: only what the client plug-in calls. */
package com.norbero.server.script.init;

/** Supplies the configuration object of a client alias, or null when it has none. */
public interface IClientProvider {
    Object getConfig(String alias) throws ProvisioningException;
}
