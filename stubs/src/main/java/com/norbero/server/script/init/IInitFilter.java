/* Stand-in for the maker's script.init bundle: only what the client plug-in calls. */
package com.norbero.server.script.init;

/** Rewrites an init object before it reaches the client; null removes it. */
public interface IInitFilter {
    Object filter(String id, Object object) throws ProvisioningException;
}
