/* Stand-in for the maker's server.acl bundle: only what the client plug-in calls. */
package com.norbero.server.acl;

/** An access control list: which user names it allows. */
public interface IAcl {
    boolean allows(String userName);
}
