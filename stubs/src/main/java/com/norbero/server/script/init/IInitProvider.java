/* Stand-in for the maker's script.init bundle: only what the client plug-in calls. */
package com.norbero.server.script.init;

/** Adds init objects to the context of one client request. */
public interface IInitProvider {
    void populate(IProviderContext context) throws ProvisioningException;
}
